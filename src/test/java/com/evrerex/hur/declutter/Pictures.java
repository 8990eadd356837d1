/*
 * Builds black-and-white test pictures in memory as ARGB ints and writes them as PNG files with
 * javax.imageio, giving the app's tests real image files to scan and hash. pixels also feeds the
 * bitmaps that the tests build directly.
 */
package com.evrerex.hur.declutter;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

/**
 * Test pictures, dark shapes on white kept in the top-left quarter, since Robolectric decodes a
 * sampled image as its top-left part.
 */
class Pictures {
    static final int SQUARE = 0;
    static final int STRIPE = 1;

    /** ARGB pixels of the picture, row by row. */
    static int[] pixels(int kind, int width, int height) {
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // SQUARE darkens the top-left quarter of each side, 16 x 16 of 64 x 64. STRIPE
                // darkens the columns from a quarter to half the width over the top half of the
                // height.
                boolean dark = kind == SQUARE
                        ? x < width / 4 && y < height / 4
                        : x >= width / 4 && x < width / 2 && y < height / 2;
                pixels[y * width + x] = dark ? 0xff000000 : 0xffffffff;
            }
        }
        return pixels;
    }

    /** Writes a 64 x 64 picture, which the app samples by 2. */
    static void write(File file, int kind) throws IOException {
        write(file, kind, 64, 64);
    }

    static void write(File file, int kind, int width, int height) throws IOException {
        // Parent folders are made so callers can name paths such as DCIM/Camera/c.JPG; the data is
        // PNG whatever the extension says.
        file.getParentFile().mkdirs();
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        image.setRGB(0, 0, width, height, pixels(kind, width, height), 0, width);
        ImageIO.write(image, "png", file);
    }
}
