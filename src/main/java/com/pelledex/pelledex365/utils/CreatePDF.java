package com.pelledex.pelledex365.utils;

import android.content.Context;

import com.pelledex.pelledex365.entity.E365Image;

import java.util.List;

/**
 * Writes the captured pages as PDF files under the app's files directory, in Pelledex365/.
 * TODO issue 3: the methods are declared only.
 */
public class CreatePDF {

    /** All captured pages into Pelledex365/E365Capture.pdf. */
    public static void createPdfFile(Context context) {
        // TODO issue 3
    }

    /** Group i into Pelledex365/E365Capture{i}.pdf. */
    public static void createMultiplePDF(Context context, List<List<E365Image>> imageGroups) {
        // TODO issue 3
    }
}
