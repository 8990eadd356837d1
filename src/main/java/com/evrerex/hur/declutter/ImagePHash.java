/*
 * Turns a bitmap into a bit string so that pictures can be compared by content. culcPHash scales
 * and greys the image, and applyDCT computes only the low-frequency corner that the hash needs.
 * Each bit then compares one corner coefficient with the mean of the corner. The two constructor
 * sizes fix both the work done and the hash length.
 */
package com.evrerex.hur.declutter;

import android.graphics.Bitmap;
import android.graphics.Color;

/**
 * Perceptual hash: the image is scaled to size x size and turned grey, and of its 2-D DCT the
 * top-left smallerSize x smallerSize coefficients each give one bit, 1 when above their mean.
 * A picture and a resized copy of it get the same string, small details aside.
 */
public class ImagePHash {
    private int size;
    private int smallerSize;
    /**
     * c[0] is 1/sqrt(2) and every other entry is 1, the DCT weight for the zero frequency. Only
     * indexes below smallerSize are read, so smallerSize must not exceed size or c[u] runs past
     * the array.
     */
    private double[] c;

    public ImagePHash(int size, int smallerSize) {
        this.size = size;
        this.smallerSize = smallerSize;
        c = new double[size];
        for (int i = 0; i < size; i++) {
            c[i] = i == 0 ? 1 / Math.sqrt(2.0) : 1;
        }
    }

    /**
     * Returns smallerSize * smallerSize characters, each '0' or '1'.
     */
    public String culcPHash(Bitmap img) {
        Bitmap scaled = Bitmap.createScaledBitmap(img, size, size, true);
        double[][] vals = new double[size][size];
        for (int x = 0; x < size; x++) {
            for (int y = 0; y < size; y++) {
                int pixel = scaled.getPixel(x, y);
                // The BT.601 luma weights turn the colour into one brightness from 0 to 255, and
                // alpha is ignored.
                vals[x][y] = 0.299 * Color.red(pixel) + 0.587 * Color.green(pixel)
                        + 0.114 * Color.blue(pixel);
            }
        }
        double[][] dctVals = applyDCT(vals);
        // The DC term is the average brightness, so it is left out of the mean.
        double total = -dctVals[0][0];
        for (int x = 0; x < smallerSize; x++) {
            for (int y = 0; y < smallerSize; y++) {
                total += dctVals[x][y];
            }
        }
        // With smallerSize 8 this is the mean of the 63 non-DC terms. A smallerSize of 1 divides 0
        // by 0, giving NaN, so every bit is 0.
        double avg = total / (smallerSize * smallerSize - 1);
        StringBuilder hash = new StringBuilder();
        for (int x = 0; x < smallerSize; x++) {
            for (int y = 0; y < smallerSize; y++) {
                // The DC term still gets a bit here, so the length is smallerSize squared.
                hash.append(dctVals[x][y] > avg ? '1' : '0');
            }
        }
        return hash.toString();
    }

    /**
     * The low-frequency smallerSize x smallerSize corner of the 2-D DCT-II of f.
     */
    private double[][] applyDCT(double[][] f) {
        double[][] F = new double[smallerSize][smallerSize];
        for (int u = 0; u < smallerSize; u++) {
            for (int v = 0; v < smallerSize; v++) {
                double sum = 0.0;
                for (int i = 0; i < size; i++) {
                    for (int j = 0; j < size; j++) {
                        // Each of the smallerSize squared outputs sums over all size squared
                        // inputs, so 16 and 8 give 64 × 256 = 16384 products, each with two
                        // cosines.
                        sum += Math.cos(((2 * i + 1) / (2.0 * size)) * u * Math.PI)
                                * Math.cos(((2 * j + 1) / (2.0 * size)) * v * Math.PI) * f[i][j];
                    }
                }
                // Dividing by 4 equals the orthonormal 2/N scale only when size is 8. For other
                // sizes every coefficient is off by the same positive factor, which leaves the
                // bits unchanged because they only compare coefficients with their own mean.
                F[u][v] = sum * c[u] * c[v] / 4.0;
            }
        }
        return F;
    }
}
