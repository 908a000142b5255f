package com.pelledex.pelledex365.utils;

import android.graphics.Bitmap;

/**
 * OpenCV work on pages: corner detection, perspective crop and the colour filters.
 * TODO issue 3: the methods are declared only.
 */
public class OpencvUtil {

    /** Four corners as x1..x4 followed by y1..y4. */
    public float[] getPoints(Bitmap bitmap) {
        // TODO issue 3
        return null;
    }

    /** Same as getPoints with the other detector. */
    public float[] getPoints1(Bitmap bitmap) {
        // TODO issue 3
        return null;
    }

    /** Crops the quadrilateral to a rectangle with a perspective transform. */
    public Bitmap getScannedBitmap(Bitmap bitmap, float x1, float y1, float x2, float y2, float x3, float y3, float x4, float y4) {
        // TODO issue 3
        return null;
    }

    public Bitmap getGrayBitmap(Bitmap bitmap) {
        // TODO issue 3
        return null;
    }

    /** Black and white preview. */
    public Bitmap applyCompressionAndGetPreview(Bitmap bitmap) {
        // TODO issue 3
        return null;
    }

    /** Writes the page as a black and white TIFF at destinationPath, turned by angle degrees. */
    public void applyCompression(Bitmap bitmap, String destinationPath, int angle) {
        // TODO issue 3
    }

    /** Canny edge preview with the given thresholds. */
    public Bitmap applyCanneyAndGetPreview(Bitmap bitmap, float threshold1, float threshold2) {
        // TODO issue 3
        return null;
    }
}
