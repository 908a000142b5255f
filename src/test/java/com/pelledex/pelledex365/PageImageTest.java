/*
 * Tests the page-image flow under Robolectric with real OpenCV. Each test writes synthetic JPEGs,
 * a cream quadrilateral at PAGE on a dark ground, and adds them to
 * BitmapUtils.captureOriginalImagePathsList as a capture would. It then drives PreviewViewPager,
 * PreviewActivity or DynamicThreshold by clicks and checks the files and views that result. setUp
 * must run first: it resets that static list, makes AsyncTask work run inline and stores
 * firstrunPreview as false. The last tests pin the corner ordering, detection, sampling and EXIF
 * rules that the screen tests rest on.
 */
package com.pelledex.pelledex365;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelledex.pelledex365.callBacks.TiffGenerateListener;
import com.pelledex.pelledex365.custom.PolygonView;
import com.pelledex.pelledex365.e365emun.ColourFormat;
import com.pelledex.pelledex365.entity.E365Image;
import com.pelledex.pelledex365.utils.BitmapUtils;
import com.pelledex.pelledex365.utils.CreatePDF;
import com.pelledex.pelledex365.utils.OpencvUtil;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.florescu.android.rangeseekbar.RangeSeekBar;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfPoint;
import org.opencv.core.Point;
import org.opencv.core.Scalar;
import org.opencv.imgcodecs.Imgcodecs;
import org.opencv.imgproc.Imgproc;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/** The page images: crop, rotate, filters, edge preview, TIFF and PDF files. */
@RunWith(RobolectricTestRunner.class)
public class PageImageTest {

    /** The page drawn in every test image: top-left, top-right, bottom-left, bottom-right. */
    static final Point[] PAGE = {new Point(100, 120), new Point(480, 100), new Point(120, 700), new Point(500, 680)};

    Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // An OpencvUtil is constructed here, ahead of every Mat and Imgcodecs call the tests make.
        new OpencvUtil();
        // background work runs at once; its results come back through the main looper
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // commit returns after the write, so the flag is in place before any screen is built.
        context.getSharedPreferences(context.getString(R.string.pref_file_name), Context.MODE_PRIVATE).edit()
                .putBoolean("firstrunPreview", false).commit();
        // The field is static, so without a fresh list the pages of one test would carry into the
        // next.
        BitmapUtils.captureOriginalImagePathsList = new ArrayList<>();
    }

    /** A 600x800 JPEG: a light cream page on a dark background, at PAGE. */
    static String pageImage(Context context, String name) {
        // Mat takes rows then columns, so this is 600 wide and 800 tall; the ground is BGR
        // 40,40,40.
        Mat image = new Mat(800, 600, CvType.CV_8UC3, new Scalar(40, 40, 40));
        // The points go in the order 0,1,3,2 so the outline runs top-left, top-right,
        // bottom-right, bottom-left without crossing itself. Scalar is BGR, so the page has blue
        // 150 and red 250: red exceeds blue by 100, which isColour relies on.
        Imgproc.fillConvexPoly(image, new MatOfPoint(PAGE[0], PAGE[1], PAGE[3], PAGE[2]), new Scalar(150, 225, 250));
        String path = new File(context.getFilesDir(), name).getPath();
        // imwrite picks the format from the file extension; JPEG is lossy, which is why the checks
        // below allow a margin.
        Imgcodecs.imwrite(path, image);
        return path;
    }

    /** A page as the capture screen leaves it: original, final and filter source files. */
    E365Image addPage(int n, ColourFormat format) {
        // The same picture is written three times under names carrying n, so that pages never
        // share a file.
        E365Image page = new E365Image(pageImage(context, "original" + n + ".jpg"), pageImage(context, "final" + n + ".jpg"),
                pageImage(context, "filter" + n + ".jpg"), 0, format, true);
        // Appending to the static list is what puts the page in front of PreviewViewPager when it
        // is built.
        BitmapUtils.captureOriginalImagePathsList.add(page);
        return page;
    }

    static void idle() {
        // One second of looper time delivers the results that the inline background tasks posted
        // back, plus any short delayed posts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /**
     * Reads the pixel at fractions fx, fy of the width and height and unpacks the ARGB int into
     * {red, green, blue}. For example, 0.5, 0.5 on a 600x800 file reads (300, 400).
     */
    static int[] pixel(String path, float fx, float fy) {
        Bitmap b = BitmapFactory.decodeFile(path);
        int p = b.getPixel((int) (b.getWidth() * fx), (int) (b.getHeight() * fy));
        return new int[]{(p >> 16) & 0xff, (p >> 8) & 0xff, p & 0xff};
    }

    static boolean isGray(String path) {
        int[] p = pixel(path, 0.5f, 0.5f);
        // The cream page has red 250 and blue 150, 100 apart, so a page that still has colour
        // fails the first test, and the dark ground of 40 fails the second.
        return Math.abs(p[0] - p[2]) < 8 && p[0] > 150;
    }

    static boolean isColour(String path) {
        int[] p = pixel(path, 0.5f, 0.5f);
        // The cream page gives 250 - 150 = 100 less JPEG error, and a gray page gives about 0, so
        // 60 separates them.
        return p[0] - p[2] > 60;
    }

    /**
     * Builds the pager from the static page list, then idles so the results posted during setup
     * are shown.
     */
    PreviewViewPager openPager() {
        PreviewViewPager pager = Robolectric.buildActivity(PreviewViewPager.class).setup().get();
        idle();
        return pager;
    }

    PreviewActivity openCropScreen() {
        PreviewViewPager pager = openPager();
        // The click only records the start of PreviewActivity, so its intent is taken and built
        // into a new activity by hand.
        pager.findViewById(R.id.cropButtonImageView).performClick();
        Intent crop = shadowOf(pager).getNextStartedActivity();
        PreviewActivity preview = Robolectric.buildActivity(PreviewActivity.class, crop).setup().get();
        idle();
        return preview;
    }

    @Test
    public void cropFindsThePageAndSavesItInThePageFormat() {
        E365Image page = addPage(0, ColourFormat.GRAYSCALE);
        PreviewActivity preview = openCropScreen();

        Bitmap shown = ((BitmapDrawable) ((ImageView) preview.findViewById(R.id.previewImage1)).getDrawable()).getBitmap();
        // The preview shows a scaled copy, so the expected corners are PAGE times shown width over
        // 600. For a 300-wide preview that is 0.5, putting corner 0 at (50, 60).
        float scale = shown.getWidth() / 600f;
        Map<Integer, PointF> corners = ((PolygonView) preview.findViewById(R.id.polygonView)).getPoints();
        for (int i = 0; i < 4; i++) {
            // A margin of 4 pixels, because detection on a JPEG need not land exactly on the drawn
            // corners.
            assertEquals(PAGE[i].x * scale, corners.get(i).x, 4);
            assertEquals(PAGE[i].y * scale, corners.get(i).y, 4);
        }

        preview.findViewById(R.id.scanButton).performClick();
        idle();

        Intent next = shadowOf(preview).getNextStartedActivity();
        assertEquals(PreviewViewPager.class.getName(), next.getComponent().getClassName());
        // The page extra is the index as a string, "0" for the only page.
        assertEquals("0", next.getStringExtra("page"));
        // the crop is the page alone, about 380x580, in colour for the filters and gray as final
        Bitmap cropped = BitmapFactory.decodeFile(page.getmApplyFilterImagePath());
        // The top edge from (100,120) to (480,100) is about 380.5 long, and the left edge from
        // (100,120) to (120,700) about 580.3, hence 380x580 within 15.
        assertEquals(380, cropped.getWidth(), 15);
        assertEquals(580, cropped.getHeight(), 15);
        // The filter source keeps its colour for later filters, while the final file is saved gray
        // as the page's GRAYSCALE format asks.
        assertTrue(isColour(page.getmApplyFilterImagePath()));
        assertTrue(isGray(page.getFinalImagePath()));
        // A point 5% in from the top-left corner is page, not ground: the ground's 40 would fail
        // the > 150 check, so this shows the dark border was cut away.
        assertTrue(pixel(page.getFinalImagePath(), 0.05f, 0.05f)[0] > 150);
    }

    @Test
    public void cropWithCornersOnOneSideFails() {
        addPage(0, ColourFormat.COLOUR);
        PreviewActivity preview = openCropScreen();
        PolygonView polygon = (PolygonView) preview.findViewById(R.id.polygonView);
        View topLeft = polygon.getChildAt(0);
        // dx brings the top-left handle to about 5 pixels left of the top-right corner's x.
        float dx = polygon.getPoints().get(1).x - topLeft.getX() - 5;

        // the user drags the top-left corner next to the top-right one
        long t = SystemClock.uptimeMillis();
        // Event coordinates are local to the handle; the move adds dx to x only, so the corner
        // ends beside the top-right one at its old height.
        topLeft.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        topLeft.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 10 + dx, 10, 0));
        topLeft.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, 10, 10, 0));
        // The moved corner now lies right of the centre and above it, the same quarter as the
        // top-right corner, so the map keyed by quarter keeps only 3 entries.
        assertEquals(3, polygon.getPoints().size());

        preview.findViewById(R.id.scanButton).performClick();
        idle();
        // An invalid shape shows the Crop Failed toast and closes the screen instead of cropping.
        assertEquals("Crop Failed", ShadowToast.getTextOfLatestToast());
        assertTrue(preview.isFinishing());
    }

    @Test
    public void rotateTurnsThePageFilesAQuarter() {
        E365Image page = addPage(0, ColourFormat.COLOUR);
        PreviewViewPager pager = openPager();

        pager.findViewById(R.id.rotateImageView).performClick();
        idle();

        // One click is a quarter turn clockwise: the page stores 90, and all three of its files
        // get ROTATE_90 in their EXIF.
        assertEquals(90, page.getRotatedAngle());
        for (String path : new String[]{page.getFinalImagePath(), page.getOriginalimagePath(), page.getmApplyFilterImagePath()}) {
            assertEquals(ExifInterface.ORIENTATION_ROTATE_90, BitmapUtils.getExifRotation(path));
        }
        // the page shown is the turned one: the upright 600x800 page now lies on its side
        Bitmap shown = ((BitmapDrawable) ((ImageView) pager.findViewById(R.id.pager).findViewWithTag("0")).getDrawable()).getBitmap();
        assertTrue(shown.getWidth() > shown.getHeight());
    }

    @Test
    public void tagsShowTheTextAfterTheirColon() {
        // Tags are dot-separated key:value pairs. "Type:Invoice" shows Invoice, while "Paid:" has
        // nothing after its colon, so its tag text is empty.
        addPage(0, ColourFormat.COLOUR).setTags("Type:Invoice.Paid:");
        PreviewViewPager pager = openPager();

        // Both tags sit in the first row of tag_group, and each child holds a TextView with id
        // tag.
        ViewGroup row = (ViewGroup) ((ViewGroup) pager.findViewById(R.id.tag_group)).getChildAt(0);
        assertEquals("Invoice", ((TextView) row.getChildAt(0).findViewById(R.id.tag)).getText().toString());
        assertEquals("", ((TextView) row.getChildAt(1).findViewById(R.id.tag)).getText().toString());
    }

    @Test
    public void filterGoesColourGrayscaleBlackAndWhiteAndBack() {
        E365Image first = addPage(0, ColourFormat.COLOUR);
        E365Image second = addPage(1, ColourFormat.COLOUR);
        // Only the entity's angle is set, and the file has no EXIF turn yet, so ROTATE_90 on the
        // rewritten file can come only from the page's angle.
        second.setRotatedAngle(90);
        PreviewViewPager pager = openPager();
        View filter = pager.findViewById(R.id.applyFilterButtonImageView);

        // One click changes every page, not only the one shown: both go from COLOUR to GRAYSCALE.
        filter.performClick();
        idle();
        for (E365Image page : new E365Image[]{first, second}) {
            assertEquals(ColourFormat.GRAYSCALE, page.getColourFormat());
            assertTrue(isGray(page.getFinalImagePath()));
        }
        // the rewritten file keeps the page's angle
        assertEquals(ExifInterface.ORIENTATION_ROTATE_90, BitmapUtils.getExifRotation(second.getFinalImagePath()));

        // The second click moves both pages from GRAYSCALE to BnW.
        filter.performClick();
        idle();
        for (E365Image page : new E365Image[]{first, second}) {
            assertEquals(ColourFormat.BnW, page.getColourFormat());
            Bitmap bw = BitmapFactory.decodeFile(page.getFinalImagePath());
            int[] pixels = new int[bw.getWidth() * bw.getHeight()];
            bw.getPixels(pixels, 0, bw.getWidth(), 0, 0, bw.getWidth(), bw.getHeight());
            // This counts pixels whose low byte, blue, lies strictly between 60 and 195, that is,
            // mid-gray.
            int between = 0;
            for (int p : pixels) {
                between += (p & 0xff) > 60 && (p & 0xff) < 195 ? 1 : 0;
            }
            // Fewer than 1 in 50 may be mid-gray, which leaves room for JPEG ringing at edges. A
            // 600x800 final file has 480000 pixels, so the limit is 9600.
            assertTrue(between < pixels.length / 50);
        }

        // back to colour: rebuilt from the filter source, not from the black and white file
        filter.performClick();
        idle();
        assertEquals(ColourFormat.COLOUR, first.getColourFormat());
        assertTrue(isColour(first.getFinalImagePath()));
    }

    @Test
    public void mixedPagesTakeTheFormatLastShownWhateverTheBackgroundTiming() {
        E365Image added = addPage(0, ColourFormat.COLOUR);
        addPage(1, ColourFormat.BnW);
        // filterMode is static and is reset to 0 here, so the run starts from a known mode.
        PreviewViewPager.filterMode = 0;
        // the background work starts only after onCreate has returned
        List<Runnable> background = new ArrayList<>();
        // Collecting the tasks instead of running them lets setup return first. They then run in
        // order, and idle delivers their results.
        ShadowPausedAsyncTask.overrideExecutor(background::add);
        Robolectric.buildActivity(PreviewViewPager.class).setup();
        background.forEach(Runnable::run);
        idle();

        // The COLOUR page ends in BnW, the format page 1 already had, although its result was
        // delivered after setup rather than during it.
        assertEquals(ColourFormat.BnW, added.getColourFormat());
    }

    @Test
    public void edgePreviewShowsEdgesForTheBarValues() {
        // a faint square: its edges (gradient 60) lie under the bar's first maximum, 100
        Mat image = new Mat(200, 200, CvType.CV_8UC3, new Scalar(40, 40, 40));
        // A filled square of 55 on 40 is a step of 15 in each channel.
        Imgproc.rectangle(image, new Point(50, 50), new Point(150, 150), new Scalar(55, 55, 55), Imgproc.FILLED);
        String path = new File(context.getFilesDir(), "faint.png").getPath();
        Imgcodecs.imwrite(path, image);

        DynamicThreshold screen = Robolectric.buildActivity(DynamicThreshold.class,
                new Intent(context, DynamicThreshold.class).putExtra("imagepath", path)).setup().get();
        ImageView imageView = (ImageView) screen.findViewById(R.id.imageView);
        // With the bar's starting range, the faint edges stay under the thresholds, so no pixel is
        // white.
        assertEquals(0, edgePixels(imageView));

        RangeSeekBar<Integer> bar = (RangeSeekBar<Integer>) screen.findViewById(R.id.seekbar);
        // At 20-50, a gradient of 60 is above the upper threshold, so the square's outline is
        // drawn. Its perimeter is about 4 x 100 = 400 pixels, more than the 300 asked for.
        bar.setSelectedMinValue(20);
        bar.setSelectedMaxValue(50);
        screen.findViewById(R.id.processButton).performClick();
        assertTrue(edgePixels(imageView) > 300);
    }

    /**
     * Counts the pixels that are exactly white, the edge colour; anything else counts as ground.
     */
    static int edgePixels(ImageView imageView) {
        Bitmap edges = ((BitmapDrawable) imageView.getDrawable()).getBitmap();
        int count = 0;
        for (int y = 0; y < edges.getHeight(); y++) {
            for (int x = 0; x < edges.getWidth(); x++) {
                count += edges.getPixel(x, y) == Color.WHITE ? 1 : 0;
            }
        }
        return count;
    }

    @Test
    public void tiffAndPdfFilesHoldEveryPage() throws Exception {
        E365Image first = addPage(0, ColourFormat.COLOUR);
        E365Image second = addPage(1, ColourFormat.COLOUR);
        // The turn goes into the final file's EXIF only; the entity's angle stays 0.
        BitmapUtils.RotateBitmapWithExifInterface(second.getFinalImagePath(), 90);
        PreviewViewPager pager = openPager();

        // A one-element array, so the anonymous listener can set it; the callback runs during
        // idle.
        final boolean[] generated = {false};
        pager.generateTiffFilesForUpload(new TiffGenerateListener() {
            @Override
            public void onTiffGenerated() {
                generated[0] = true;
            }
        });
        idle();
        assertTrue(generated[0]);
        // The files are named AndroidTiff plus the page index, under TiffFinal in the files dir.
        Mat tiff0 = Imgcodecs.imread(context.getFilesDir() + "/TiffFinal/AndroidTiff0.tiff", Imgcodecs.IMREAD_UNCHANGED);
        Mat tiff1 = Imgcodecs.imread(context.getFilesDir() + "/TiffFinal/AndroidTiff1.tiff", Imgcodecs.IMREAD_UNCHANGED);
        // One channel per TIFF. tiff0 keeps the drawn 800 rows, and tiff1 has 600 because its EXIF
        // turn was applied to the pixels.
        assertEquals(1, tiff0.channels());
        assertEquals(800, tiff0.rows());
        assertEquals(600, tiff1.rows());
        // page 1 is page 0 turned clockwise, as it shows
        Core.rotate(tiff0, tiff0, Core.ROTATE_90_CLOCKWISE);
        // A norm of 0 means every pixel of the turned page 0 matches page 1.
        assertEquals(0, Core.norm(tiff0, tiff1), 0);

        // createPdfFile writes E365Capture.pdf from all the pages; createMultiplePDF writes one
        // file per group, E365Capture0 and E365Capture1.
        CreatePDF.createPdfFile(context);
        List<List<E365Image>> groups = new ArrayList<>();
        groups.add(Arrays.asList(first));
        groups.add(Arrays.asList(first, second));
        CreatePDF.createMultiplePDF(context, groups);

        // one page per image, each turned as its file shows
        assertArrayEquals(new int[]{0, 90}, pdfPageRotations("E365Capture.pdf"));
        assertArrayEquals(new int[]{0}, pdfPageRotations("E365Capture0.pdf"));
        assertArrayEquals(new int[]{0, 90}, pdfPageRotations("E365Capture1.pdf"));
    }

    int[] pdfPageRotations(String name) throws Exception {
        // The file is opened from Pelledex365 under the files dir, and the document is closed on
        // the way out.
        try (PDDocument pdf = Loader.loadPDF(new File(context.getFilesDir() + "/Pelledex365/" + name))) {
            int[] rotations = new int[pdf.getNumberOfPages()];
            for (int i = 0; i < rotations.length; i++) {
                rotations[i] = pdf.getPage(i).getRotation();
            }
            return rotations;
        }
    }

    // rules the tests above rest on

    @Test
    public void cornersAreKeyedByTheirSideOfTheCentre() {
        PolygonView polygon = new PolygonView(context, null);
        // The input is shuffled. Its centre is (300, 400), and each point is keyed by its quarter:
        // (100,120) is left and above, key 0, and (500,680) is right and below, key 3.
        Map<Integer, PointF> corners = polygon.getOrderedPoints(Arrays.asList(new PointF(500, 680), new PointF(100, 120),
                new PointF(120, 700), new PointF(480, 100)));
        assertTrue(polygon.isValidShape(corners));
        assertEquals(new PointF(100, 120), corners.get(0));
        assertEquals(new PointF(480, 100), corners.get(1));
        assertEquals(new PointF(120, 700), corners.get(2));
        assertEquals(new PointF(500, 680), corners.get(3));
        // two points on the top-left side: a corner is missing
        assertFalse(polygon.isValidShape(polygon.getOrderedPoints(Arrays.asList(new PointF(0, 0), new PointF(10, 0),
                new PointF(0, 10), new PointF(1, 1)))));
    }

    @Test
    public void bothDetectorsFindThePageOrGiveTheWholeBitmap() {
        // The expected corners are PAGE unscaled, so this 600x800 file must come back at full
        // size.
        Bitmap page = BitmapUtils.decodeSampledBitmapFile(pageImage(context, "page.jpg"));
        PolygonView polygon = new PolygonView(context, null);
        // Both detectors return eight floats, four x values then four y values, which are paired
        // by index here.
        for (float[] p : new float[][]{new OpencvUtil().getPoints(page), new OpencvUtil().getPoints1(page)}) {
            Map<Integer, PointF> corners = polygon.getOrderedPoints(Arrays.asList(new PointF(p[0], p[4]),
                    new PointF(p[1], p[5]), new PointF(p[2], p[6]), new PointF(p[3], p[7])));
            for (int i = 0; i < 4; i++) {
                assertEquals(PAGE[i].x, corners.get(i).x, 4);
                assertEquals(PAGE[i].y, corners.get(i).y, 4);
            }
        }
        Bitmap blank = Bitmap.createBitmap(50, 40, Bitmap.Config.ARGB_8888);
        // A blank 50x40 bitmap gives nothing to detect, so the points are its own corners: x
        // {0,50,0,50}, y {0,0,40,40}.
        assertArrayEquals(new float[]{0, 50, 0, 50, 0, 0, 40, 40}, new OpencvUtil().getPoints(blank), 0);
    }

    @Test
    public void sampleSizeHalvesWhileBothHalvesStayAboveTheRequest() {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.outWidth = 4000;
        options.outHeight = 3000;
        // For 4000x3000 against 400: the halves 1500 and 2000 divided by 1 and by 2 stay at 400 or
        // more, so the size goes 1, 2, 4. At 4 they would be 375 and 500, so it stops at 4.
        assertEquals(4, BitmapUtils.calculateInSampleSize(options, 400, 400));
        options.outWidth = 300;
        options.outHeight = 200;
        // The halves 100 and 150 are below 400 at once, so the size stays 1.
        assertEquals(1, BitmapUtils.calculateInSampleSize(options, 400, 400));
        // pages are decoded at 1024 or more a side
        String big = new File(context.getFilesDir(), "big.jpg").getPath();
        Imgcodecs.imwrite(big, new Mat(2200, 3000, CvType.CV_8UC3, new Scalar(90, 90, 90)));
        // For 3000x2200, the halves 1500 and 1100 are both at least 1024, so the size is 2. The
        // next step would give 750 and 550, so the width is 3000 / 2 = 1500.
        assertEquals(1500, BitmapUtils.decodeSampledBitmapFile(big).getWidth());
    }

    @Test
    public void exifOrientationsMapToClockwiseAngles() {
        assertEquals(0, BitmapUtils.angleOfExifRotatoin(ExifInterface.ORIENTATION_NORMAL));
        assertEquals(90, BitmapUtils.angleOfExifRotatoin(ExifInterface.ORIENTATION_ROTATE_90));
        assertEquals(180, BitmapUtils.angleOfExifRotatoin(ExifInterface.ORIENTATION_ROTATE_180));
        assertEquals(270, BitmapUtils.angleOfExifRotatoin(ExifInterface.ORIENTATION_ROTATE_270));
        assertEquals(0, BitmapUtils.angleOfExifRotatoin(ExifInterface.ORIENTATION_UNDEFINED));
        // quarter turns go round to 0
        String path = pageImage(context, "turn.jpg");
        // Each one-argument call adds a quarter turn to the EXIF tag: 90, 180, 270, then back to 0
        // on the fourth call.
        for (int angle : new int[]{90, 180, 270, 0}) {
            BitmapUtils.RotateBitmapWithExifInterface(path);
            assertEquals(angle, BitmapUtils.angleOfExifRotatoin(BitmapUtils.getExifRotation(path)));
        }
        // pixels turned by 90 go clockwise: left comes to the top
        Bitmap wide = Bitmap.createBitmap(2, 1, Bitmap.Config.ARGB_8888);
        wide.setPixel(0, 0, Color.RED);
        wide.setPixel(1, 0, Color.BLUE);
        Bitmap turned = BitmapUtils.RotateBitmap(wide, 90);
        // Width and height swap, so the 2x1 bitmap becomes 1x2.
        assertEquals(1, turned.getWidth());
        assertEquals(Color.RED, turned.getPixel(0, 0));
        assertEquals(Color.BLUE, turned.getPixel(0, 1));
    }
}
