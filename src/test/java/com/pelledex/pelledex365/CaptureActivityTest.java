/*
 * Robolectric tests that drive the scanning flow end to end: launch, the permission screen, the
 * camera preview, the shutter, gallery picks, viewing, retaking and deleting pages, preview sizing
 * and the pause status. A shadow ImageReader answers every frame with the JPEG that shoot stores
 * in a static field just before it posts a frame to the reader's surface. The helpers must run in
 * order: addCamera registers the camera and grants permissions before an activity is built,
 * showPreview opens the camera, then shoot takes pages. Pages live in the static
 * BitmapUtils.captureOriginalImagePathsList, which the test reads directly and resets before each
 * test.
 */
package com.pelledex.pelledex365;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest.permission;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.params.StreamConfiguration;
import android.hardware.camera2.params.StreamConfigurationDuration;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.ExifInterface;
import android.media.Image;
import android.media.ImageReader;
import android.net.Uri;
import android.os.Looper;
import android.util.Size;
import android.view.Surface;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelledex.pelledex365.custom.AutoFitTextureView;
import com.pelledex.pelledex365.e365emun.ColourFormat;
import com.pelledex.pelledex365.entity.E365Image;
import com.pelledex.pelledex365.utils.BitmapUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowImageReader;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * The Config line installs CameraFrames for every ImageReader in every test, so no test reaches a
 * real camera stream.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = CaptureActivityTest.CameraFrames.class)
public class CaptureActivityTest {

    /**
     * Order matters: the permission test compares this list element by element with the
     * permissions CaptureActivity last requested.
     */
    static final List<String> PERMISSIONS = Arrays.asList(permission.CAMERA, permission.READ_EXTERNAL_STORAGE, permission.WRITE_EXTERNAL_STORAGE);

    /** The camera's JPEG stream: each frame posted to the reader's surface yields the next JPEG. */
    @Implements(ImageReader.class)
    public static class CameraFrames extends ShadowImageReader {
        /**
         * Static and shared, so every image acquired until the next shoot call carries these same
         * bytes; shoot sets it before posting the frame that is read.
         */
        static byte[] jpeg;

        @Implementation
        protected Image acquireNextImage() {
            // A fresh wrap on each call puts the buffer's position back at 0, so each acquired
            // image reads the whole JPEG from its start.
            final ByteBuffer buffer = ByteBuffer.wrap(jpeg);
            return new Image() {
                public int getFormat() { return android.graphics.ImageFormat.JPEG; }
                // 40x30 matches the bitmap that jpeg(int) compresses, so the image's size agrees
                // with its bytes.
                public int getWidth() { return 40; }
                public int getHeight() { return 30; }
                public long getTimestamp() { return 0; }
                public int getTransform() { return 0; }
                public int getScalingMode() { return 0; }
                public void close() { }
                // JPEG images have a single plane holding the compressed bytes, so the strides can
                // be 0.
                public Plane[] getPlanes() {
                    return new Plane[] {new Plane() {
                        public int getRowStride() { return 0; }
                        public int getPixelStride() { return 0; }
                        public ByteBuffer getBuffer() { return buffer; }
                    }};
                }
            };
        }
    }

    @Before
    public void noPages() {
        // The page list and the retake flag are static and outlive a single test, so each test
        // starts with no pages and outside a retake.
        BitmapUtils.captureOriginalImagePathsList = new ArrayList<>();
        CaptureActivity.isFromRetake = false;
    }

    /** A back camera whose JPEGs are 1600x1200, with the given preview sizes (width, height pairs). */
    static void addCamera(int... previewSizes) {
        List<StreamConfiguration> configurations = new ArrayList<>();
        // The one JPEG size, 1600x1200, sets the 4:3 page shape that the preview size test relies
        // on.
        configurations.add(new StreamConfiguration(0x21 /* JPEG */, 1600, 1200, false));
        // Sizes are read as (width, height) pairs, so an odd count throws on previewSizes[i + 1];
        // addCamera(2560, 1920, 640, 480) adds two preview entries.
        for (int i = 0; i < previewSizes.length; i += 2) {
            configurations.add(new StreamConfiguration(0x22 /* preview */, previewSizes[i], previewSizes[i + 1], false));
        }
        // No minimum frame or stall durations are declared for any stream.
        StreamConfigurationDuration[] none = {};
        StreamConfigurationMap map = new StreamConfigurationMap(configurations.toArray(new StreamConfiguration[0]), none, none,
                null, null, null, null, null, null, null, null, null, null, null, null, null, null, false);
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(characteristics).set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, map);
        // A sensor turned 90 degrees means the landscape preview is shown upright, which is why a
        // 1280x960 preview measures 1080x1440 below.
        shadowOf(characteristics).set(CameraCharacteristics.SENSOR_ORIENTATION, 90);
        Context context = RuntimeEnvironment.getApplication();
        shadowOf((CameraManager) context.getSystemService(Context.CAMERA_SERVICE)).addCamera("0", characteristics);
        // Granting every permission here lets CaptureActivity skip the permission screen in the
        // camera tests.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS.toArray(new String[0]));
    }

    /** The screen shown, its texture view given its surface as the display does. */
    static <T extends CaptureActivity> T showPreview(T activity) {
        AutoFitTextureView texture = (AutoFitTextureView) activity.findViewById(R.id.texture);
        // Texture name 0 is enough because no GL rendering happens in these tests.
        texture.setSurfaceTexture(new SurfaceTexture(0));
        // Robolectric never makes the surface available by itself, so the listener is called
        // directly with a 1080x1920 portrait screen size.
        texture.getSurfaceTextureListener().onSurfaceTextureAvailable(texture.getSurfaceTexture(), 1080, 1920);
        // Running the main looper delivers the camera open and session callbacks, which the launch
        // test sees as a non-null mCaptureSession.
        idle();
        return activity;
    }

    /** The shutter, then the camera delivers the JPEG. */
    static void shoot(CaptureActivity activity, byte[] jpeg) {
        // The click comes before the frame, so the activity is waiting for a picture when the
        // reader reports one.
        activity.findViewById(R.id.captureButton).performClick();
        CameraFrames.jpeg = jpeg;
        Surface surface = activity.mImageReader.getSurface();
        // Locking and posting a canvas on the reader's surface is what makes the reader report an
        // image, which CameraFrames then supplies.
        surface.unlockCanvasAndPost(surface.lockCanvas(null));
        // Draining the looper lets the page be saved and the crop screen started before the caller
        // asserts.
        idle();
    }

    static byte[] jpeg(int colour) {
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(colour);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Quality 90; the exact bytes matter only because tests compare saved files with this
        // array.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    /** The JPEG as the camera writes it for a phone held upright: EXIF orientation 6 (90 degrees). */
    static byte[] upright(byte[] jpeg) throws Exception {
        // ExifInterface edits a file by path, so the JPEG goes through a temporary file and comes
        // back as bytes.
        File file = File.createTempFile("upright", ".jpg");
        FileUtils.writeByteArrayToFile(file, jpeg);
        ExifInterface exif = new ExifInterface(file.getPath());
        // EXIF attributes are set as strings, hence the concatenation with "".
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, "" + ExifInterface.ORIENTATION_ROTATE_90);
        exif.saveAttributes();
        return FileUtils.readFileToByteArray(file);
    }

    static void idle() {
        // Runs only the tasks already due; delayed tasks need idleFor, as the launch test uses.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void assertPageFiles(E365Image page, byte[] jpeg) throws Exception {
        List<String> paths = Arrays.asList(page.getOriginalimagePath(), page.getFinalImagePath(), page.getmApplyFilterImagePath());
        // Three distinct paths: if two page fields named the same file, the set would hold fewer
        // than 3.
        assertEquals(3, new HashSet<>(paths).size());
        for (String path : paths) {
            // Each file must equal the input byte for byte, so the saved copies keep, for example,
            // the EXIF orientation written by upright.
            assertArrayEquals(jpeg, FileUtils.readFileToByteArray(new File(path)));
        }
    }

    static void assertCropScreen(Activity from, E365Image page, String pagenumber) {
        // getNextStartedActivity consumes the intent, so a second check against the same activity
        // would see the next one or null.
        Intent crop = shadowOf(from).getNextStartedActivity();
        assertEquals(PreviewActivity.class.getName(), crop.getComponent().getClassName());
        assertEquals(page.getOriginalimagePath(), crop.getStringExtra("imagepath"));
        assertEquals(page.getFinalImagePath(), crop.getStringExtra("finalimagepath"));
        assertEquals(page.getmApplyFilterImagePath(), crop.getStringExtra("applyfilterimagepath"));
        assertEquals(pagenumber, crop.getStringExtra("pagenumber"));
    }

    /** RetakeActivity deletes its page on a timer thread after the taps on delete, then opens the next screen. */
    static String deleteOpens(Activity from, int taps) throws Exception {
        // Older intents are cleared so the wait below sees only the screen that the delete opens.
        shadowOf(from).clearNextStartedActivities();
        for (int i = 0; i < taps; i++) {
            // A down and an up event are dispatched rather than performClick, so the view receives
            // the touch sequence itself; coordinates (1, 1) fall inside it.
            from.findViewById(R.id.deleteImageView).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
            from.findViewById(R.id.deleteImageView).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
            idle();
        }
        // The delete runs off the main looper, which idle does not drive, so this polls up to 50
        // times at 20 ms, about one second in all.
        for (int i = 0; i < 50 && shadowOf(from).peekNextStartedActivity() == null; i++) {
            Thread.sleep(20);
        }
        // If nothing opened in time, getNextStartedActivity returns null and the test fails here
        // with a NullPointerException.
        return shadowOf(from).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void launchReachesCaptureScreenWithPreview() {
        addCamera(1600, 1200);
        LaunchActivity launch = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        // Five seconds of looper time runs the delayed tasks of LaunchActivity, after which it has
        // started the capture screen whose intent is used below.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));

        CaptureActivity capture = showPreview(Robolectric.buildActivity(CaptureActivity.class, shadowOf(launch).getNextStartedActivity()).setup().get());

        assertNotNull(capture.mCaptureSession);
        // With permissions granted and the preview running, nothing else, such as the permission
        // screen, has been started.
        assertNull(shadowOf(capture).getNextStartedActivity());
    }

    @Test
    public void withoutPermissionsThePermissionScreenComesFirstThenThePermissionsAreAsked() {
        // Both the Allow button and Back must finish the screen with isAllow "true" and lead to
        // the same permission request.
        for (boolean back : new boolean[] {false, true}) {
            CaptureActivity capture = Robolectric.buildActivity(CaptureActivity.class).setup().get();
            IntentForResult request = shadowOf(capture).getNextStartedActivityForResult();
            assertEquals(PermissionRequestActivity.class.getName(), request.intent.getComponent().getClassName());

            PermissionRequestActivity screen = Robolectric.buildActivity(PermissionRequestActivity.class, request.intent).setup().get();
            if (back) {
                screen.onBackPressed();
            } else {
                screen.findViewById(R.id.allowButton).performClick();
            }
            assertTrue(screen.isFinishing());
            assertEquals("true", shadowOf(screen).getResultIntent().getStringExtra("isAllow"));
            // The screen's result is handed back to CaptureActivity as the system would on return.
            shadowOf(capture).receiveResult(request.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());

            assertEquals(PERMISSIONS, Arrays.asList(shadowOf(capture).getLastRequestedPermission().requestedPermissions));
        }
    }

    @Test
    public void aPhotoBecomesAPageAndOpensTheCropScreen() throws Exception {
        addCamera(1600, 1200);
        CaptureActivity capture = showPreview(Robolectric.buildActivity(CaptureActivity.class).setup().get());
        // A white JPEG marked EXIF orientation 6, as an upright phone's camera writes it.
        byte[] jpeg = upright(jpeg(Color.WHITE));

        shoot(capture, jpeg);

        assertEquals(1, BitmapUtils.captureOriginalImagePathsList.size());
        E365Image page = BitmapUtils.captureOriginalImagePathsList.get(0);
        assertTrue(page.checkIsCaptured());
        assertEquals(ColourFormat.COLOUR, page.getColourFormat());
        // The page's angle comes from the EXIF tag: orientation 6 gives 90.
        assertEquals(90, page.getRotatedAngle());
        assertPageFiles(page, jpeg);
        // Page numbers count from 0, so the first page is "0".
        assertCropScreen(capture, page, "0");

        // a filter tap rewrites the final file at the page's angle, so the camera's angle stays
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // The firstrunPreview preference is set to false before PreviewViewPager is built.
        capture.getSharedPreferences(capture.getString(R.string.pref_file_name), Context.MODE_PRIVATE).edit()
                .putBoolean("firstrunPreview", false).commit();
        Robolectric.buildActivity(PreviewViewPager.class).setup().get().findViewById(R.id.applyFilterButtonImageView).performClick();
        idle();
        // The final file still carries orientation 6 after the filter, so it was written at the
        // page's 90-degree angle.
        assertEquals(ExifInterface.ORIENTATION_ROTATE_90, BitmapUtils.getExifRotation(page.getFinalImagePath()));
    }

    @Test
    public void aGalleryPictureBecomesAPageThatIsNotCaptured() throws Exception {
        // No camera is registered: picking from the gallery needs only the permissions.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS.toArray(new String[0]));
        CaptureActivity capture = Robolectric.buildActivity(CaptureActivity.class).setup().get();
        capture.findViewById(R.id.galleryTextView).performClick();
        IntentForResult pick = shadowOf(capture).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        assertEquals("image/*", pick.intent.getType());

        // the gallery app answers with a content uri of its picture
        Uri picture = Uri.parse("content://media/external/images/media/7");
        byte[] jpeg = jpeg(Color.GRAY);
        // The shadow content resolver serves these bytes for the uri, so the activity reads the
        // picture as if from the gallery app.
        shadowOf(capture.getContentResolver()).registerInputStream(picture, new ByteArrayInputStream(jpeg));
        shadowOf(capture).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picture));

        E365Image page = BitmapUtils.captureOriginalImagePathsList.get(0);
        // A picked picture is marked as not captured, unlike a camera page.
        assertFalse(page.checkIsCaptured());
        assertPageFiles(page, jpeg);
        assertCropScreen(capture, page, "0");
    }

    @Test
    public void aPageIsViewedRetakenCancelledAndDeleted() throws Exception {
        addCamera(1600, 1200);
        CaptureActivity capture = showPreview(Robolectric.buildActivity(CaptureActivity.class).setup().get());
        shoot(capture, jpeg(Color.WHITE));
        // Two shots make two pages; the second is kept to check it survives the retake and the
        // first delete untouched.
        shoot(capture, jpeg(Color.BLACK));
        E365Image second = BitmapUtils.captureOriginalImagePathsList.get(1);

        // back on the capture screen, the first thumbnail opens the page
        capture = Robolectric.buildActivity(CaptureActivity.class).setup().get();
        ((LinearLayout) capture.findViewById(R.id.pagesLinearLayout)).getChildAt(0).performClick();
        // A thumbnail opens RetakeActivity with the page's zero-based index in the Position extra.
        Intent open = shadowOf(capture).getNextStartedActivity();
        assertEquals(RetakeActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(0, open.getIntExtra("Position", -1));
        RetakeActivity view = Robolectric.buildActivity(RetakeActivity.class, open).setup().get();
        // The title is the page's position plus one of the page count: position 0 of 2 pages gives
        // "1 of 2".
        assertEquals("1 of 2", ((TextView) view.findViewById(R.id.toolbar_title)).getText().toString());

        // retake: the new photo replaces page 0
        view.findViewById(R.id.retakeButtonTextView).performClick();
        Intent retakeIntent = shadowOf(view).getNextStartedActivity();
        assertTrue(retakeIntent.getBooleanExtra("Retake", false));
        // RetakeCaptureActivity is a CaptureActivity, so the same preview and shoot helpers drive
        // it.
        RetakeCaptureActivity retake = showPreview(Robolectric.buildActivity(RetakeCaptureActivity.class, retakeIntent).setup().get());
        byte[] jpeg = jpeg(Color.GRAY);
        shoot(retake, jpeg);
        // The size stays 2: the retaken photo replaces page 0 instead of being appended.
        assertEquals(2, BitmapUtils.captureOriginalImagePathsList.size());
        assertPageFiles(BitmapUtils.captureOriginalImagePathsList.get(0), jpeg);
        assertEquals(second, BitmapUtils.captureOriginalImagePathsList.get(1));
        assertCropScreen(retake, BitmapUtils.captureOriginalImagePathsList.get(0), "0");
        // The retake leaves the static isFromRetake flag set.
        assertTrue(CaptureActivity.isFromRetake);

        view.findViewById(R.id.cancelButtonTextView).performClick();
        assertTrue(view.isFinishing());

        // delete: the pager opens while pages are left, then the capture screen
        // (a quick second tap deletes nothing more)
        view = Robolectric.buildActivity(RetakeActivity.class, new Intent().putExtra("Position", 0)).setup().get();
        // Of the two taps only one deletes a page; with one page left the pager opens.
        assertEquals(PreviewViewPager.class.getName(), deleteOpens(view, 2));
        assertEquals(Arrays.asList(second), BitmapUtils.captureOriginalImagePathsList);
        view = Robolectric.buildActivity(RetakeActivity.class, new Intent().putExtra("Position", 0)).setup().get();
        // Deleting the last page sends the user back to the capture screen.
        assertEquals(CaptureActivity.class.getName(), deleteOpens(view, 1));
        assertTrue(BitmapUtils.captureOriginalImagePathsList.isEmpty());
    }

    // The rules the tests above rest on

    @Test
    public void anyMissingPermissionShowsThePermissionScreen() {
        // Only the camera permission is granted, so the missing storage permissions still bring up
        // the permission screen.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permission.CAMERA);
        CaptureActivity capture = Robolectric.buildActivity(CaptureActivity.class).setup().get();
        assertEquals(PermissionRequestActivity.class.getName(), shadowOf(capture).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    @Test
    public void thePreviewHasTheShapeOfThePagesAtMost1920x1080() {
        addCamera(2560, 1920, 1920, 1080, 1280, 960, 640, 480);
        CaptureActivity capture = showPreview(Robolectric.buildActivity(CaptureActivity.class).setup().get());
        // Chosen is 1280x960: 2560x1920 is larger than 1920x1080, 1920x1080 is 16:9 rather than
        // the JPEG's 4:3, and 640x480 is smaller.
        assertEquals(new Size(1280, 960), capture.mPreviewSize);
        // held upright, the 3:4 preview fits inside a 1080x1920 screen
        View texture = capture.findViewById(R.id.texture);
        texture.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        // The width fills the 1080 screen and the height keeps 3:4: 1080 * 4 / 3 = 1440.
        assertEquals(new Size(1080, 1440), new Size(texture.getMeasuredWidth(), texture.getMeasuredHeight()));
    }

    @Test
    public void noPageWithoutPreviewOrPicture() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS.toArray(new String[0]));
        CaptureActivity capture = Robolectric.buildActivity(CaptureActivity.class).setup().get();
        // With no camera and no preview, the shutter click must create no page.
        capture.findViewById(R.id.captureButton).performClick();
        capture.findViewById(R.id.galleryTextView).performClick();
        IntentForResult pick = shadowOf(capture).getNextStartedActivityForResult();
        // Cleared so the final null check proves the cancelled pick started no screen.
        shadowOf(capture).clearNextStartedActivities();
        // A cancelled pick comes back with no data intent.
        shadowOf(capture).receiveResult(pick.intent, Activity.RESULT_CANCELED, null);

        assertTrue(BitmapUtils.captureOriginalImagePathsList.isEmpty());
        assertNull(shadowOf(capture).getNextStartedActivity());
    }

    @Test
    public void thePageCountOpensThePagesAndSettingsOpensSettings() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS.toArray(new String[0]));
        CaptureActivity capture = Robolectric.buildActivity(CaptureActivity.class).setup().get();
        // With no pages, the page count is hidden.
        assertEquals(View.INVISIBLE, capture.findViewById(R.id.pageCountTextView).getVisibility());
        capture.findViewById(R.id.settingsTextView).performClick();
        assertEquals(SettingsActivity.class.getName(), shadowOf(capture).getNextStartedActivity().getComponent().getClassName());

        capture.addPage(jpeg(Color.WHITE), true);
        // A fresh activity reads the page list when it is built, so it shows the page just added.
        capture = Robolectric.buildActivity(CaptureActivity.class).setup().get();
        TextView pages = (TextView) capture.findViewById(R.id.pageCountTextView);
        assertEquals("1", pages.getText().toString());
        pages.performClick();
        assertEquals(PreviewViewPager.class.getName(), shadowOf(capture).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void whileShownTheScreenIsVisibleAndOnPauseItsStatusIsSetAndTheCameraClosed() {
        addCamera(1600, 1200);
        ActivityController<CaptureActivity> controller = Robolectric.buildActivity(CaptureActivity.class).setup();
        CaptureActivity capture = showPreview(controller.get());
        assertTrue(CaptureActivity.isVisible);
        controller.pause();
        assertFalse(CaptureActivity.isVisible);
        // Pausing releases the camera device, leaving the field null.
        assertNull(capture.mCameraDevice);
        // With no pages the status is "Ready to capture"; after a page is added the next pause
        // reports "Getting things done".
        assertEquals("Ready to capture", CaptureActivity.appStatus);

        capture.addPage(jpeg(Color.WHITE), true);
        controller.resume().pause();
        assertEquals("Getting things done", CaptureActivity.appStatus);
    }
}
