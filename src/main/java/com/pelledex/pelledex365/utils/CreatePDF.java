/*
 * Builds a minimal PDF in memory, one page per image, and writes it to disk in one go. Every
 * object is appended through writeObject or writeStream, which record its byte offset. The
 * cross-reference table and trailer at the end are built from those offsets. Object numbers come
 * from the order of writing, so the page tree, which is written before any page, can name the page
 * objects in advance.
 */
package com.pelledex.pelledex365.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.pelledex.pelledex365.entity.E365Image;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Writes the captured pages as PDF files under the app's files directory, in Pelledex365/.
 */
public class CreatePDF {

    /** All captured pages into Pelledex365/E365Capture.pdf. */
    public static void createPdfFile(Context context) {
        writePdf(BitmapUtils.captureOriginalImagePathsList, new File(pdfDirectory(context), "E365Capture.pdf"));
    }

    /** Group i into Pelledex365/E365Capture{i}.pdf. */
    public static void createMultiplePDF(Context context, List<List<E365Image>> imageGroups) {
        for (int i = 0; i < imageGroups.size(); i++) {
            // Groups are numbered from 0, so the first group goes to E365Capture0.pdf, and an
            // existing file of the same name is replaced.
            writePdf(imageGroups.get(i), new File(pdfDirectory(context), "E365Capture" + i + ".pdf"));
        }
    }

    private static File pdfDirectory(Context context) {
        File directory = new File(context.getFilesDir(), "Pelledex365");
        // The result is not checked: an existing directory is fine, and any failure surfaces when
        // the file is opened.
        directory.mkdirs();
        return directory;
    }

    /**
     * One page per image, in order: the page's final image as a JPEG (DCTDecode) filling a page
     * of its own size, one point a pixel, turned by the file's EXIF angle.
     * Objects: 1 catalog, 2 page tree, then page, image and contents for each image.
     */
    private static void writePdf(List<E365Image> pages, File file) {
        try {
            ByteArrayOutputStream pdf = new ByteArrayOutputStream();
            List<Integer> offsets = new ArrayList<>();
            write(pdf, "%PDF-1.4\n");
            String kids = "";
            for (int i = 0; i < pages.size(); i++) {
                // Page i will be object 3 + 3i, which holds only while every page writes exactly
                // three objects after the two fixed ones. With two pages the kids are 3 and 6.
                kids += (3 + 3 * i) + " 0 R ";
            }
            writeObject(pdf, offsets, "<< /Type /Catalog /Pages 2 0 R >>");
            writeObject(pdf, offsets, "<< /Type /Pages /Kids [" + kids + "] /Count " + pages.size() + " >>");
            for (int i = 0; i < pages.size(); i++) {
                String path = pages.get(i).getFinalImagePath();
                // The page size below is the decoded, possibly sampled, size rather than the
                // file's own size.
                Bitmap bitmap = BitmapUtils.decodeSampledBitmapFile(path);
                ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
                int width = bitmap.getWidth();
                int height = bitmap.getHeight();
                int angle = BitmapUtils.angleOfExifRotatoin(BitmapUtils.getExifRotation(path));
                int image = 4 + 3 * i;
                // /Rotate makes viewers turn the page by the EXIF angle, since the compressed
                // pixels stay unturned.
                writeObject(pdf, offsets, "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 " + width + " " + height + "] /Rotate " + angle
                        + " /Resources << /XObject << /Im0 " + image + " 0 R >> >> /Contents " + (image + 1) + " 0 R >>");
                writeStream(pdf, offsets, "/Type /XObject /Subtype /Image /Width " + width + " /Height " + height
                        + " /ColorSpace /DeviceRGB /BitsPerComponent 8 /Filter /DCTDecode", jpeg.toByteArray());
                // The cm operator scales the image's unit square up to width by height, so the
                // image fills the MediaBox.
                writeStream(pdf, offsets, "", ("q " + width + " 0 0 " + height + " 0 0 cm /Im0 Do Q").getBytes(StandardCharsets.US_ASCII));
            }
            int xref = pdf.size();
            // Entry 0 is the free head of the list, so the size is the object count plus one.
            write(pdf, "xref\n0 " + (offsets.size() + 1) + "\n0000000000 65535 f \n");
            for (int offset : offsets) {
                // Each entry must be exactly 20 bytes. The zero-padded ten-digit offset and the
                // trailing space and newline keep it that way.
                write(pdf, String.format(Locale.US, "%010d 00000 n \n", offset));
            }
            write(pdf, "trailer\n<< /Size " + (offsets.size() + 1) + " /Root 1 0 R >>\nstartxref\n" + xref + "\n%%EOF\n");

            FileOutputStream out = new FileOutputStream(file);
            pdf.writeTo(out);
            out.close();
        } catch (IOException e) {
            Log.e("CreatePDF", "Writing " + file + " failed", e);
        }
    }

    private static void writeObject(ByteArrayOutputStream pdf, List<Integer> offsets, String dictionary) {
        // The offset is taken before writing, and the list size after adding is the object's
        // number, so object n sits at offsets[n - 1].
        offsets.add(pdf.size());
        write(pdf, offsets.size() + " 0 obj\n" + dictionary + "\nendobj\n");
    }

    private static void writeStream(ByteArrayOutputStream pdf, List<Integer> offsets, String entries, byte[] data) {
        offsets.add(pdf.size());
        // /Length counts only the data bytes, not the newlines around them.
        write(pdf, offsets.size() + " 0 obj\n<< " + entries + " /Length " + data.length + " >>\nstream\n");
        pdf.write(data, 0, data.length);
        write(pdf, "\nendstream\nendobj\n");
    }

    private static void write(ByteArrayOutputStream pdf, String text) {
        // US-ASCII gives one byte per character, so pdf.size() stays an exact byte offset.
        byte[] bytes = text.getBytes(StandardCharsets.US_ASCII);
        pdf.write(bytes, 0, bytes.length);
    }
}
