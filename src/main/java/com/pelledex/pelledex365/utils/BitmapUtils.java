package com.pelledex.pelledex365.utils;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.pelledex.pelledex365.entity.E365Image;

import java.util.ArrayList;
import java.util.List;

/**
 * Bitmap and EXIF helpers, and the list of the pages captured so far.
 * TODO issue 3: the methods are declared only.
 */
public class BitmapUtils {

    /** The captured pages, in page order; every screen reads and changes this one list. */
    public static List<E365Image> captureOriginalImagePathsList = new ArrayList<>();

    public static Bitmap decodeSampledBitmapFile(String filePath) {
        // TODO issue 3
        return null;
    }

    public static Bitmap decodeSampledBitmapFromResource(Resources res, int resId, int reqWidth, int reqHeight) {
        // TODO issue 3
        return null;
    }

    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // TODO issue 3
        return 0;
    }

    /** The EXIF orientation tag of the file. */
    public static int getExifRotation(String filePath) {
        // TODO issue 3
        return 0;
    }

    /** Degrees for an EXIF orientation value. */
    public static int angleOfExifRotatoin(int exifRotation) {
        // TODO issue 3
        return 0;
    }

    /** Turns the file's EXIF orientation a further 90 degrees. */
    public static void RotateBitmapWithExifInterface(String filePath) {
        // TODO issue 3
    }

    /** Sets the file's EXIF orientation for the given angle. */
    public static void RotateBitmapWithExifInterface(String filePath, int angle) {
        // TODO issue 3
    }

    public static Bitmap RotateBitmap(Bitmap source, int angle) {
        // TODO issue 3
        return null;
    }

    public static void saveImageInExternalStorageFinalDirectory(Context context, Bitmap bitmap, String filePath) {
        // TODO issue 3
    }
}
