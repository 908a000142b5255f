/*
 * Static helpers for loading page images at a reduced size, reading and rewriting the EXIF
 * orientation tag, turning bitmaps by copying pixels, and saving them as JPEG. Both decoders read
 * the bounds first, pick a power-of-two sample size with calculateInSampleSize, and then decode
 * again. Rotation is either recorded in the file's EXIF tag, which leaves the pixels as they are,
 * or applied to the pixels themselves by RotateBitmap.
 */
package com.pelledex.pelledex365.utils;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.util.Log;

import com.pelledex.pelledex365.entity.E365Image;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Bitmap and EXIF helpers, and the list of the pages captured so far.
 */
public class BitmapUtils {

    /** The captured pages, in page order; every screen reads and changes this one list. */
    public static List<E365Image> captureOriginalImagePathsList = new ArrayList<>();

    /** Pages are decoded at least this wide and high, halved while they stay above it. */
    private static final int PAGE_DECODE_SIZE = 1024;

    public static Bitmap decodeSampledBitmapFile(String filePath) {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        // Decoding only the bounds fills outWidth and outHeight without allocating pixels, so the
        // sample size can be chosen before the real decode.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filePath, options);

        // A 4000x3000 file gets 2 here, because 1500 / 2 is not above 1024, and it decodes at
        // 2000x1500.
        options.inSampleSize = calculateInSampleSize(options, PAGE_DECODE_SIZE, PAGE_DECODE_SIZE);
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(filePath, options);
    }

    public static Bitmap decodeSampledBitmapFromResource(Resources res, int resId, int reqWidth, int reqHeight) {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(res, resId, options);

        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeResource(res, resId, options);
    }

    /**
     * The largest power of 2 that keeps both halves of the image above the requested size;
     * 1 when the image already fits. 4000x3000 for 400x400 gives 4.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {
            final int halfHeight = height / 2;
            final int halfWidth = width / 2;
            // The loop doubles only while both halves still exceed the request, so the decoded
            // size never falls below the request on either side.
            while ((halfHeight / inSampleSize) > reqHeight && (halfWidth / inSampleSize) > reqWidth) {
                inSampleSize *= 2;
            }
        }
        return inSampleSize;
    }

    /** The EXIF orientation tag of the file. */
    public static int getExifRotation(String filePath) {
        try {
            ExifInterface exifInterface = new ExifInterface(filePath);
            // A file without the tag reads as ORIENTATION_NORMAL.
            return exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
        } catch (IOException e) {
            e.printStackTrace();
        }
        // An unreadable file also reads as normal, after its stack trace is printed.
        return ExifInterface.ORIENTATION_NORMAL;
    }

    /** Degrees for an EXIF orientation value. */
    public static int angleOfExifRotatoin(int exifRotation) {
        if (exifRotation == ExifInterface.ORIENTATION_ROTATE_90) {
            return 90;
        } else if (exifRotation == ExifInterface.ORIENTATION_ROTATE_180) {
            return 180;
        } else if (exifRotation == ExifInterface.ORIENTATION_ROTATE_270) {
            return 270;
        }
        // Any other value, mirrored orientations included, counts as 0 degrees.
        return 0;
    }

    /** Turns the file's EXIF orientation a further 90 degrees. */
    public static void RotateBitmapWithExifInterface(String filePath) {
        // ROTATE_90 becomes 180 and is written as ROTATE_180. ROTATE_270 becomes 360, which the
        // modulo below turns into ORIENTATION_NORMAL.
        RotateBitmapWithExifInterface(filePath, angleOfExifRotatoin(getExifRotation(filePath)) + 90);
    }

    /** Sets the file's EXIF orientation for the given angle. */
    public static void RotateBitmapWithExifInterface(String filePath, int angle) {
        int orientation = ExifInterface.ORIENTATION_NORMAL;
        // Only 90, 180 and 270 after the modulo map to a rotation. Any other angle, such as 45,
        // writes ORIENTATION_NORMAL.
        if (angle % 360 == 90) {
            orientation = ExifInterface.ORIENTATION_ROTATE_90;
        } else if (angle % 360 == 180) {
            orientation = ExifInterface.ORIENTATION_ROTATE_180;
        } else if (angle % 360 == 270) {
            orientation = ExifInterface.ORIENTATION_ROTATE_270;
        }
        try {
            ExifInterface exifInterface = new ExifInterface(filePath);
            exifInterface.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(orientation));
            // saveAttributes rewrites the file with the new tag; a failure is only printed.
            exifInterface.saveAttributes();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /** The bitmap turned clockwise by angle, in quarter turns, through its pixels. */
    public static Bitmap RotateBitmap(Bitmap source, int angle) {
        // When the angle gives no quarter turns, as 0 or 360 do, the source object itself is
        // returned, not a copy.
        Bitmap rotated = source;
        // Each pass turns the previous result once more: 270 gives three passes, 450 gives one.
        for (int turn = 0; turn < (angle / 90) % 4; turn++) {
            int width = rotated.getWidth();
            int height = rotated.getHeight();
            int[] pixels = new int[width * height];
            int[] turned = new int[width * height];
            rotated.getPixels(pixels, 0, width, 0, 0, width, height);
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    // (x, y) goes to (height - 1 - y, x) in the turned bitmap, which is height wide
                    turned[x * height + height - 1 - y] = pixels[y * width + x];
                }
            }
            // The turned bitmap swaps width and height. For a 3x2 bitmap, the top-right pixel
            // (2,0) lands at index 5, which is the bottom-right of the 2 wide, 3 high result.
            rotated = Bitmap.createBitmap(height, width, Bitmap.Config.ARGB_8888);
            rotated.setPixels(turned, 0, height, 0, 0, height, width);
        }
        return rotated;
    }

    /** Writes the bitmap as a JPEG at filePath, replacing the file. */
    public static void saveImageInExternalStorageFinalDirectory(Context context, Bitmap bitmap, String filePath) {
        try {
            FileOutputStream out = new FileOutputStream(filePath);
            // Quality is 95 out of 100. A failed write is logged, and the caller is not told.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
            out.flush();
            out.close();
        } catch (IOException e) {
            Log.e("BitmapUtils", "Saving " + filePath + " failed", e);
        }
    }
}
