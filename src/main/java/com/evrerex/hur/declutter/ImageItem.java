/*
 * Pairs a thumbnail with its file path; both are set only by the constructor and are read by
 * GridViewAdapter for a cell's picture and name.
 */
package com.evrerex.hur.declutter;

import android.graphics.Bitmap;

/**
 * One listed duplicate: its thumbnail and the path of its file.
 */
public class ImageItem {
    private Bitmap image;
    private String path;

    public ImageItem(Bitmap image, String path) {
        this.image = image;
        this.path = path;
    }

    public Bitmap getImage() {
        return image;
    }

    public String getPath() {
        return path;
    }
}
