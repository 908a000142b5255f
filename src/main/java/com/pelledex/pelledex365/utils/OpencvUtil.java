/*
 * Converts Android bitmaps into three-channel BGR Mats with toMat, runs OpenCV operations on them,
 * and converts the results back with toBitmap, which also accepts one-channel Mats. The two corner
 * detectors return eight floats in the layout of toXY. getScannedBitmap takes four corners in
 * top-left, top-right, bottom-left, bottom-right order. The filters build on the same gray
 * conversion and on blackAndWhite's adaptive threshold. The native library is loaded once, when
 * the class is first used.
 */
package com.pelledex.pelledex365.utils;

import android.graphics.Bitmap;

import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfInt;
import org.opencv.core.MatOfPoint;
import org.opencv.core.MatOfPoint2f;
import org.opencv.core.Point;
import org.opencv.core.Size;
import org.opencv.imgcodecs.Imgcodecs;
import org.opencv.imgproc.Imgproc;

import java.util.ArrayList;
import java.util.List;

/**
 * OpenCV work on pages: corner detection, perspective crop and the colour filters.
 * Bitmaps go to and from BGR Mats through their pixels.
 */
public class OpencvUtil {

    static {
        nu.pattern.OpenCV.loadLocally();
    }

    /**
     * Four corners as x1..x4 followed by y1..y4: the largest four-cornered outline among the
     * Canny edges, or the bitmap's own corners when there is none.
     */
    public float[] getPoints(Bitmap bitmap) {
        Mat gray = toGray(toMat(bitmap));
        // The 5x5 blur removes fine noise before edge detection, so fewer small edges are found.
        Imgproc.GaussianBlur(gray, gray, new Size(5, 5), 0);
        Mat edges = new Mat();
        Imgproc.Canny(gray, edges, 50, 150);
        // Dilating with a 3x3 square thickens edges and closes one-pixel gaps, which makes a page
        // border more likely to form one closed contour.
        Imgproc.dilate(edges, edges, Imgproc.getStructuringElement(Imgproc.MORPH_RECT, new Size(3, 3)));

        List<MatOfPoint> contours = new ArrayList<>();
        Imgproc.findContours(edges, contours, new Mat(), Imgproc.RETR_LIST, Imgproc.CHAIN_APPROX_SIMPLE);
        Point[] corners = null;
        double largestArea = 0;
        for (MatOfPoint contour : contours) {
            MatOfPoint2f curve = new MatOfPoint2f(contour.toArray());
            MatOfPoint2f approx = new MatOfPoint2f();
            // The tolerance is 2% of the closed perimeter: a 400 by 300 outline, with a perimeter
            // of 1400, is simplified with a 28 pixel tolerance.
            Imgproc.approxPolyDP(curve, approx, 0.02 * Imgproc.arcLength(curve, true), true);
            double area = Math.abs(Imgproc.contourArea(approx));
            // Only convex outlines with exactly four vertices compete, and the larger area wins.
            // Their corners keep the contour's order, not the corner order of the fallback below.
            if (approx.total() == 4 && area > largestArea && Imgproc.isContourConvex(new MatOfPoint(approx.toArray()))) {
                largestArea = area;
                corners = approx.toArray();
            }
        }
        if (corners == null) {
            corners = new Point[]{new Point(0, 0), new Point(bitmap.getWidth(), 0),
                    new Point(0, bitmap.getHeight()), new Point(bitmap.getWidth(), bitmap.getHeight())};
        }
        return toXY(corners);
    }

    /**
     * Same as getPoints with the other detector: the largest bright region after an Otsu
     * threshold, its hull reduced to four corners (its smallest enclosing rectangle otherwise).
     */
    public float[] getPoints1(Bitmap bitmap) {
        Mat gray = toGray(toMat(bitmap));
        Imgproc.GaussianBlur(gray, gray, new Size(5, 5), 0);
        Mat binary = new Mat();
        // With THRESH_OTSU, the threshold argument 0 is ignored and the level is chosen from the
        // image's histogram.
        Imgproc.threshold(gray, binary, 0, 255, Imgproc.THRESH_BINARY | Imgproc.THRESH_OTSU);

        List<MatOfPoint> contours = new ArrayList<>();
        // RETR_EXTERNAL keeps only outer outlines, so shapes inside another outline are not
        // candidates.
        Imgproc.findContours(binary, contours, new Mat(), Imgproc.RETR_EXTERNAL, Imgproc.CHAIN_APPROX_SIMPLE);
        MatOfPoint largest = null;
        for (MatOfPoint contour : contours) {
            if (largest == null || Imgproc.contourArea(contour) > Imgproc.contourArea(largest)) {
                largest = contour;
            }
        }
        if (largest == null) {
            return toXY(new Point[]{new Point(0, 0), new Point(bitmap.getWidth(), 0),
                    new Point(0, bitmap.getHeight()), new Point(bitmap.getWidth(), bitmap.getHeight())});
        }
        MatOfInt hullIndices = new MatOfInt();
        // This overload returns indices into the contour rather than points, so the loop below
        // looks up each hull point.
        Imgproc.convexHull(largest, hullIndices);
        Point[] contourPoints = largest.toArray();
        Point[] hullPoints = new Point[(int) hullIndices.total()];
        for (int i = 0; i < hullPoints.length; i++) {
            hullPoints[i] = contourPoints[(int) hullIndices.get(i, 0)[0]];
        }
        MatOfPoint2f hull = new MatOfPoint2f(hullPoints);
        MatOfPoint2f approx = new MatOfPoint2f();
        Imgproc.approxPolyDP(hull, approx, 0.02 * Imgproc.arcLength(hull, true), true);
        Point[] corners = approx.toArray();
        if (corners.length != 4) {
            corners = new Point[4];
            // minAreaRect always yields four corners, possibly of a rotated rectangle.
            Imgproc.minAreaRect(hull).points(corners);
        }
        return toXY(corners);
    }

    /**
     * Crops the quadrilateral to a rectangle with a perspective transform. The points are the
     * top-left, top-right, bottom-left and bottom-right corners.
     */
    public Bitmap getScannedBitmap(Bitmap bitmap, float x1, float y1, float x2, float y2, float x3, float y3, float x4, float y4) {
        // Width is the longer of the top and bottom edges, and height the longer of the left and
        // right ones. For corners (0,0), (100,0), (10,200) and (90,200), the width is 100 and the
        // height is about 200.25, rounded to 200 for the output size.
        double width = Math.max(Math.hypot(x2 - x1, y2 - y1), Math.hypot(x4 - x3, y4 - y3));
        double height = Math.max(Math.hypot(x3 - x1, y3 - y1), Math.hypot(x4 - x2, y4 - y2));

        MatOfPoint2f source = new MatOfPoint2f(new Point(x1, y1), new Point(x2, y2), new Point(x3, y3), new Point(x4, y4));
        MatOfPoint2f destination = new MatOfPoint2f(new Point(0, 0), new Point(width, 0), new Point(0, height), new Point(width, height));
        Mat transform = Imgproc.getPerspectiveTransform(source, destination);

        Mat scanned = new Mat();
        Imgproc.warpPerspective(toMat(bitmap), scanned, transform, new Size(Math.round(width), Math.round(height)));
        return toBitmap(scanned);
    }

    public Bitmap getGrayBitmap(Bitmap bitmap) {
        return toBitmap(toGray(toMat(bitmap)));
    }

    /** Black and white preview. */
    public Bitmap applyCompressionAndGetPreview(Bitmap bitmap) {
        return toBitmap(blackAndWhite(bitmap));
    }

    /**
     * Writes the page as a black and white TIFF at destinationPath, turned by angle degrees
     * (counter-clockwise, as OpenCV counts: -90 turns it clockwise).
     */
    public void applyCompression(Bitmap bitmap, String destinationPath, int angle) {
        Mat page = blackAndWhite(bitmap);
        // Only ±90, ±180 and ±270 turn the page; any other angle, 0 and 360 included, writes it
        // unturned.
        if (angle == 90 || angle == -270) {
            Core.rotate(page, page, Core.ROTATE_90_COUNTERCLOCKWISE);
        } else if (angle == -90 || angle == 270) {
            Core.rotate(page, page, Core.ROTATE_90_CLOCKWISE);
        } else if (angle == 180 || angle == -180) {
            Core.rotate(page, page, Core.ROTATE_180);
        }
        Imgcodecs.imwrite(destinationPath, page);
    }

    /** Canny edge preview with the given thresholds. */
    public Bitmap applyCanneyAndGetPreview(Bitmap bitmap, float threshold1, float threshold2) {
        Mat edges = new Mat();
        Imgproc.Canny(toGray(toMat(bitmap)), edges, threshold1, threshold2);
        return toBitmap(edges);
    }

    private Mat blackAndWhite(Bitmap bitmap) {
        Mat page = new Mat();
        // Each pixel turns white when it is brighter than the Gaussian-weighted mean of its 15x15
        // neighbourhood minus 10, and black otherwise.
        Imgproc.adaptiveThreshold(toGray(toMat(bitmap)), page, 255, Imgproc.ADAPTIVE_THRESH_GAUSSIAN_C, Imgproc.THRESH_BINARY, 15, 10);
        return page;
    }

    private float[] toXY(Point[] corners) {
        float[] points = new float[8];
        // Reads only the first four points, so callers must pass at least four.
        for (int i = 0; i < 4; i++) {
            points[i] = (float) corners[i].x;
            points[i + 4] = (float) corners[i].y;
        }
        return points;
    }

    private Mat toGray(Mat bgr) {
        Mat gray = new Mat();
        Imgproc.cvtColor(bgr, gray, Imgproc.COLOR_BGR2GRAY);
        return gray;
    }

    private Mat toMat(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        byte[] bgr = new byte[pixels.length * 3];
        for (int i = 0; i < pixels.length; i++) {
            // An ARGB int holds blue in its lowest byte, then green and red. The byte casts keep
            // those eight bits and drop alpha, which gives OpenCV's BGR order.
            bgr[3 * i] = (byte) pixels[i];
            bgr[3 * i + 1] = (byte) (pixels[i] >> 8);
            bgr[3 * i + 2] = (byte) (pixels[i] >> 16);
        }
        Mat mat = new Mat(height, width, CvType.CV_8UC3);
        mat.put(0, 0, bgr);
        return mat;
    }

    /** A gray (one channel) or BGR Mat as an opaque bitmap. */
    private Bitmap toBitmap(Mat mat) {
        Mat bgr = mat;
        if (mat.channels() == 1) {
            bgr = new Mat();
            Imgproc.cvtColor(mat, bgr, Imgproc.COLOR_GRAY2BGR);
        }
        int width = bgr.cols();
        int height = bgr.rows();
        byte[] data = new byte[width * height * 3];
        bgr.get(0, 0, data);
        int[] pixels = new int[width * height];
        for (int i = 0; i < pixels.length; i++) {
            // The & 0xff undoes Java's signed bytes, so a channel value of 200 stays 200 instead
            // of turning negative and filling the upper bits. Alpha is forced to 255.
            pixels[i] = 0xff000000 | (data[3 * i + 2] & 0xff) << 16 | (data[3 * i + 1] & 0xff) << 8 | (data[3 * i] & 0xff);
        }
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        return bitmap;
    }
}
