/*
 * Lets the user set crop corners on a captured page and saves the cropped result. It decodes the
 * image at the imagepath extra, fits it into the frame, detects four corners with OpencvUtil and
 * shows them on a PolygonView. Scan crops the full-size bitmap on a background task and writes an
 * unfiltered and a colour-formatted copy to the two extra paths. It then logs telemetry and
 * analytics and reopens PreviewViewPager on the same page. Double tap switches between two corner
 * detectors and reset reruns detection, with the original bitmap, mRotation and doubleTapStatus
 * shared through fields.
 */
package com.pelledex.pelledex365;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pelledex.pelledex365.custom.PolygonView;
import com.pelledex.pelledex365.e365emun.ColourFormat;
import com.pelledex.pelledex365.utils.BitmapUtils;
import com.pelledex.pelledex365.utils.DeviceSpec;
import com.pelledex.pelledex365.utils.IScanner;
import com.pelledex.pelledex365.utils.OpencvUtil;
import com.pelledex.pelledex365.utils.Utils;
import com.microsoft.azure.mobile.analytics.Analytics;

import java.io.File;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

import pl.droidsonroids.gif.GifTextView;

public class PreviewActivity extends AppCompatActivity {
    private FrameLayout sourceFrame;
    private PolygonView polygonView;
    private ImageView sourceImageView;

    private View view;
    Toolbar toolbar;
    private TextView resetTV;
    /**
     * Full-size decoded image; corners are detected on a scaled copy, but the crop is cut from
     * this bitmap.
     */
    private Bitmap original;
    /**
     * Degrees derived from the file's EXIF orientation; used for the frame rotation, the
     * width/height swap in setBitmap and the rotation applied to the saved final file.
     */
    private int mRotation = 0;
    private ImageView scanButton, scanCancelButton;
    private FrameLayout outerFrame;
    /**
     * Chooses the detector: 0 calls getPoints, 1 calls getPoints1; only the double-tap handler
     * changes it, and only between these two values.
     */
    int doubleTapStatus = 0;

    private IScanner scanner;
    OpencvUtil opencvUtil;
    /**
     * path is the source image, finalPath receives the colour-formatted crop, applyFilterImagePath
     * the unfiltered crop.
     */
    String path, finalPath, applyFilterImagePath;
    /**
     * Index into BitmapUtils.captureOriginalImagePathsList, and the page handed back to the pager.
     */
    int mPageNumber;
    String pelledexUsername, emailAddress;
    String logsUrl;
    String notificationUpdate;
    GifTextView loader;
    SharedPreferences sharedPreferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_preview);
        opencvUtil = new OpencvUtil();

        path = getIntent().getStringExtra("imagepath");
        finalPath = getIntent().getStringExtra("finalimagepath");
        applyFilterImagePath = getIntent().getStringExtra("applyfilterimagepath");

        try {
            // A missing or non-numeric pagenumber extra makes parseInt throw; the error is only
            // printed and mPageNumber stays 0.
            mPageNumber = Integer.parseInt(getIntent().getStringExtra("pagenumber"));
        } catch (Exception e) {
            e.printStackTrace();
        }

        DeviceSpec.makeTransparentStatusBar(PreviewActivity.this);

        toolbar = (Toolbar) findViewById(R.id.mainToolBar);
        View toolbarBackButton = toolbar.findViewById(R.id.toolbarBackButton);
        toolbarBackButton.setVisibility(View.GONE);
        DeviceSpec.getStatusBarHeight(PreviewActivity.this);
        RelativeLayout parent = (RelativeLayout) toolbar.getParent();

        TextView tvTitle = (TextView) toolbar.findViewById(R.id.toolbar_title);
        tvTitle.setText("Crop");
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        // Email and username default to empty strings when not stored; createJson later swaps
        // empty values for Not Configured.
        sharedPreferences = getApplicationContext().getSharedPreferences(getString(R.string.pref_file_name), Context.MODE_PRIVATE);
        emailAddress = sharedPreferences.getString(getString(R.string.email_address), "");
        pelledexUsername = sharedPreferences.getString(getString(R.string.pelledex_username), "");
        logsUrl = "https://" + getString(R.string.pelledexDomain) + "/api/telemetry";
        notificationUpdate = "https://" + getString(R.string.pelledexDomain) + "/api/research/mobilecapture.asmx/statusMessage";

        sourceImageView = (ImageView) findViewById(R.id.previewImage1);


        Typeface font = Typeface.createFromAsset(getAssets(), "VarelaRound-Regular.ttf");
        tvTitle.setTypeface(font);
        resetTV = (TextView) findViewById(R.id.resetBordersTextView);
        resetTV.setTypeface(font);

        loader = (GifTextView) findViewById(R.id.loading);
        // Called only after loader is assigned, because init hides it.
        init();

        // Reset keeps the current doubleTapStatus, so it reruns whichever detector is selected.
        resetTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loader.setVisibility(View.VISIBLE);
                loader.bringToFront();
                init();
            }
        });

        // Returning true consumes every touch, so the detector gets the full down/up sequence it
        // needs to recognise a double tap.
        sourceImageView.setOnTouchListener(new View.OnTouchListener() {
            private GestureDetector gestureDetector = new GestureDetector(PreviewActivity.this, gd);

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                gestureDetector.onTouchEvent(event);
                return true;
            }
        });
    }

    /**
     * Runs on start, on reset and on a double tap outside a crop. It re-reads the EXIF rotation,
     * rotates the outer frame and re-detects corners from scratch, so any manual corner edits are
     * discarded.
     */
    private void init() {
        resetTV.setEnabled(true);
        sourceImageView = (ImageView) findViewById(R.id.previewImage1);
        scanButton = (ImageView) findViewById(R.id.scanButton);
        scanButton.setEnabled(true);
        scanButton.setOnClickListener(new ScanButtonClickListener());

        scanCancelButton = (ImageView) findViewById(R.id.scanCancelButton);
        scanCancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                overridePendingTransition(R.anim.enter_from_top, R.anim.exit_to_bottom);
            }
        });
        sourceFrame = (FrameLayout) findViewById(R.id.sourceFrame);
        outerFrame = (FrameLayout) findViewById(R.id.frame);
        // Re-read on every init, so mRotation always follows the file at path.
        int rotation = BitmapUtils.getExifRotation(path);
        mRotation = BitmapUtils.angleOfExifRotatoin(rotation);
        outerFrame.animate()
                .rotation(mRotation);
        outerFrame.requestLayout();
        polygonView = (PolygonView) findViewById(R.id.polygonView);
        polygonView.setVisibility(View.VISIBLE);
        // Posted so it runs after layout; before that, sourceFrame can report a size of 0 by 0,
        // which setBitmap uses as its target.
        sourceFrame.post(new Runnable() {
            @Override
            public void run() {
                original = getBitmap(path);
                // A failed decode leaves the previous image and corners on screen.
                if (original != null) {
                    setBitmap(original);
                }
            }
        });

        // Runs at once, before the posted decode and detection have finished.
        loader.setVisibility(View.GONE);
    }


    /**
     * Returns null instead of throwing when decoding fails.
     */
    private Bitmap getBitmap(String path) {
        Bitmap bitmap = null;
        try {
            bitmap = BitmapUtils.decodeSampledBitmapFile(path);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return bitmap;
    }

    private Uri getUri(String filepath) {
        File file = new File(filepath);

        return Uri.fromFile(file);
    }

    /**
     * Fits the bitmap into the frame, shows it, detects corners on the displayed copy and sizes
     * polygonView to that copy plus scanPadding on each side, so the points are in
     * displayed-bitmap pixels.
     */
    private void setBitmap(Bitmap original) {
        int dstWidth, dstHeight;
        // For a 90 or 270 degree turn of a portrait image the frame itself is rotated, so its
        // sides are swapped. Example: frame 1080x1500, rotation 90, bitmap 3000x4000 gives a
        // target of 1500x1080.
        if (mRotation == 0 || mRotation == 360 || mRotation == 180 || original.getWidth() >= original.getHeight()) {
            dstWidth = sourceFrame.getWidth();
            dstHeight = sourceFrame.getHeight();
        } else {
            dstWidth = sourceFrame.getHeight();
            dstHeight = sourceFrame.getWidth();
        }

        Bitmap scaledBitmap = scaledBitmap(original, dstWidth, dstHeight);
        sourceImageView.setImageBitmap(scaledBitmap);
        // Reads back the bitmap the view now holds, which is the scaled copy.
        Bitmap tempBitmap = ((BitmapDrawable) sourceImageView.getDrawable()).getBitmap();
        Map<Integer, PointF> pointFMap = getEdgePoints(tempBitmap);
        polygonView.setPoints(pointFMap);
        polygonView.setVisibility(View.VISIBLE);
        int padding = (int) getResources().getDimension(R.dimen.scanPadding);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(tempBitmap.getWidth() + 2 * padding, tempBitmap.getHeight() + 2 * padding);
        layoutParams.gravity = Gravity.CENTER;
        polygonView.setLayoutParams(layoutParams);
    }

    private Map<Integer, PointF> getEdgePoints(Bitmap tempBitmap) {
        List<PointF> pointFList = getContourEdgePoints(tempBitmap);
        return orderedValidEdgePoints(tempBitmap, pointFList);
    }

    private List<PointF> getContourEdgePoints(Bitmap tempBitmap) {
        // The detector returns eight floats, the four x values first and then the four y values,
        // paired by index into (x1,y1) to (x4,y4).
        float[] points = new float[0];
        if (doubleTapStatus == 0) {
            points = opencvUtil.getPoints(tempBitmap);
        } else if (doubleTapStatus == 1) {
            points = opencvUtil.getPoints1(tempBitmap);
        }
        float x1 = points[0];
        float x2 = points[1];
        float x3 = points[2];
        float x4 = points[3];

        float y1 = points[4];
        float y2 = points[5];
        float y3 = points[6];
        float y4 = points[7];

        List<PointF> pointFList = new ArrayList<>();
        pointFList.add(new PointF(x1, y1));
        pointFList.add(new PointF(x2, y2));
        pointFList.add(new PointF(x3, y3));
        pointFList.add(new PointF(x4, y4));
        return pointFList;
    }

    private Map<Integer, PointF> getOutlinePoints(Bitmap tempBitmap) {
        // Fallback corners at the bitmap edges: key 0 top-left, 1 top-right, 2 bottom-left, 3
        // bottom-right.
        Map<Integer, PointF> outlinePoints = new HashMap<>();
        outlinePoints.put(0, new PointF(0, 0));
        outlinePoints.put(1, new PointF(tempBitmap.getWidth(), 0));
        outlinePoints.put(2, new PointF(0, tempBitmap.getHeight()));
        outlinePoints.put(3, new PointF(tempBitmap.getWidth(), tempBitmap.getHeight()));
        return outlinePoints;
    }

    private Map<Integer, PointF> orderedValidEdgePoints(Bitmap tempBitmap, List<PointF> pointFList) {
        // If PolygonView rejects the ordered detected corners, the whole bitmap is selected
        // instead, so four points are always set.
        Map<Integer, PointF> pointFMap = polygonView.getOrderedPoints(pointFList);
        if (!polygonView.isValidShape(pointFMap)) {
            pointFMap = getOutlinePoints(tempBitmap);
        }
        return pointFMap;
    }

    private Map<String, String> createHashMap() {
        // Called after createJson in the scan handler, so an empty email or username already reads
        // Not Configured here.
        Map<String, String> properties = new HashMap<>();
        properties.put("email", emailAddress);
        properties.put("pelledex", pelledexUsername);
        properties.put("user_date_time", getDateTime());
        return properties;
    }

    private class ScanButtonClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // Both buttons stay disabled until the activity finishes; the double-tap handler
            // checks scanButton too, so no detection rerun can start during a crop.
            loader.setVisibility(View.VISIBLE);
            loader.bringToFront();
            scanButton.setEnabled(false);
            resetTV.setEnabled(false);
            Map<Integer, PointF> points = polygonView.getPoints();
            if (isScanPointsValid(points)) {
                // The crop starts in the background, and the two log calls follow without waiting
                // for it.
                new ScanAsyncTask(points).execute();
                VolleyCalls.printLog(getApplicationContext(), logsUrl, createJson());
                Analytics.trackEvent("MOBILE_APP_ANDROID_PAGE_CROPPED", createHashMap());

            } else {
                // With any count other than four points, nothing is saved and the activity closes
                // after the toast.
                showErrorDialog();
                scanButton.setEnabled(true);
                resetTV.setEnabled(true);
                finish();
            }
        }
    }

    private void showErrorDialog() {
        Toast.makeText(getApplicationContext(), "Crop Failed", Toast.LENGTH_LONG).show();
    }

    private boolean isScanPointsValid(Map<Integer, PointF> points) {
        // Checks only the number of points, not their positions.
        return points.size() == 4;
    }

    private Bitmap scaledBitmap(Bitmap bitmap, int width, int height) {
        // Scales uniformly to fit inside width by height, keeping aspect ratio. Example: 3000x4000
        // into 1500x1080 uses min(0.5, 0.27) = 0.27, giving 810x1080.
        Matrix m = new Matrix();
        m.setRectToRect(new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight()), new RectF(0, 0, width, height), Matrix.ScaleToFit.CENTER);
        RectF scaled = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());
        m.mapRect(scaled);
        return Bitmap.createScaledBitmap(bitmap, Math.round(scaled.width()), Math.round(scaled.height()), true);
    }

    private class ScanAsyncTask extends AsyncTask<Void, Void, Bitmap> {

        private Map<Integer, PointF> points;

        public ScanAsyncTask(Map<Integer, PointF> points) {
            // Corners as read at click time; doInBackground crops with these, then onPostExecute
            // hands off on the UI thread.
            this.points = points;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            showProgressDialog("Scanning on Progress");
        }

        @Override
        protected Bitmap doInBackground(Void... params) {
            // Works on the full-size original, not the displayed copy, and writes the output files
            // as a side effect.
            return getScannedBitmap(original, points);
        }

        protected void onPostExecute(Bitmap bitmap) {
            super.onPostExecute(bitmap);
            try {
                dismissDialog();
                System.gc();
                sourceImageView.setImageBitmap(bitmap);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // The finally block always opens the pager for this page and closes this screen,
                // even if showing the result threw.
                polygonView.setVisibility(View.GONE);
                Intent i = new Intent(PreviewActivity.this, PreviewViewPager.class);
                i.putExtra("page", "" + mPageNumber);
                // CLEAR_TOP brings back an existing PreviewViewPager in the task and closes the
                // activities above it, instead of stacking a new copy.
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(i);

                System.gc();
                Runtime.getRuntime().gc();
                finish();
                overridePendingTransition(R.anim.enter_from_top, R.anim.exit_to_bottom);
            }
        }

    }

    protected void dismissDialog() {

    }

    protected void showProgressDialog(String message) {
        Log.e("progress dialog", "Progressing");
    }


    // Crop the image to the selected points and save the filtered results
    private Bitmap getScannedBitmap(Bitmap original, Map<Integer, PointF> points) {
        int width = original.getWidth();   // Bitmap Width
        int height = original.getHeight(); // Bitmap Height

        // Maps corners from view pixels to original pixels. Example: a 3000-pixel-wide original in
        // an 810-pixel-wide view gives xRatio of about 3.70, so x = 100 becomes 370.
        float xRatio = original.getWidth() / (float) sourceImageView.getWidth();
        float yRatio = original.getHeight() / (float) sourceImageView.getHeight();

        float x1 = points.get(0).x * xRatio;
        float x2 = points.get(1).x * xRatio;
        float x3 = points.get(2).x * xRatio;
        float x4 = points.get(3).x * xRatio;
        float y1 = points.get(0).y * yRatio;
        float y2 = points.get(1).y * yRatio;
        float y3 = points.get(2).y * yRatio;
        float y4 = points.get(3).y * yRatio;


        Log.d("", "POints(" + x1 + "," + y1 + ")(" + x2 + "," + y2 + ")" +
                "(" + x3 + "," + y3 + ")(" + x4 + "," + y4 + ")");
        Bitmap _bitmap = opencvUtil.getScannedBitmap(original, x1, y1, x2, y2, x3, y3, x4, y4);


        //save filter image for edit page
        OpencvUtil util = new OpencvUtil();
        // Looks up the page's colour format by mPageNumber; an index outside the list throws on
        // the background thread.
        ColourFormat colourFormat = BitmapUtils.captureOriginalImagePathsList.get(mPageNumber).getColourFormat();
        // applyFilterImagePath always gets the unfiltered crop. finalPath gets the version for the
        // format: BnW via applyCompressionAndGetPreview, GRAYSCALE via getGrayBitmap, any other
        // value unchanged.
        BitmapUtils.saveImageInExternalStorageFinalDirectory(getApplicationContext(), _bitmap, applyFilterImagePath);
        if (colourFormat == ColourFormat.BnW) {
            BitmapUtils.saveImageInExternalStorageFinalDirectory(getApplicationContext(), util.applyCompressionAndGetPreview(_bitmap), finalPath);
        } else if (colourFormat == ColourFormat.GRAYSCALE) {
            BitmapUtils.saveImageInExternalStorageFinalDirectory(getApplicationContext(), util.getGrayBitmap(_bitmap), finalPath);
        } else {
            BitmapUtils.saveImageInExternalStorageFinalDirectory(getApplicationContext(), _bitmap, finalPath);
        }

        // Only the finalPath file is passed for rotation by mRotation.
        BitmapUtils.RotateBitmapWithExifInterface(finalPath, mRotation);

        System.gc();
        Runtime.getRuntime().gc();
        // Returns the unfiltered crop, which onPostExecute shows.
        return _bitmap;
    }


    /**
     * A double tap flips doubleTapStatus between 0 and 1 and reruns detection with the other
     * detector. While a crop runs (scan disabled) it does nothing.
     */
    GestureDetector.SimpleOnGestureListener gd = new GestureDetector.SimpleOnGestureListener() {
        @Override
        public boolean onDoubleTap(MotionEvent e) {
            if (!scanButton.isEnabled()) {
                return super.onDoubleTap(e);
            }
            // Both branches take the same steps and differ only in the new doubleTapStatus; init
            // re-enables scan and reset when it runs.
            if (doubleTapStatus == 0) {
                loader.bringToFront();
                loader.setVisibility(View.VISIBLE);
                scanButton.setEnabled(false);
                resetTV.setEnabled(false);
                doubleTapStatus = 1;
                init();
            } else if (doubleTapStatus == 1) {
                loader.bringToFront();
                loader.setVisibility(View.VISIBLE);
                scanButton.setEnabled(false);
                resetTV.setEnabled(false);
                doubleTapStatus = 0;
                init();
            }
            Log.d("TEST", "onDoubleTap");
            return super.onDoubleTap(e);
        }
    };

    private JSONObject createJson() {
        // Overwrites the fields themselves, so Not Configured persists for later calls such as
        // createHashMap. The result has the shape {key: MOBILE_APP_ANDROID_PAGE_CROPPED, value:
        // {email, pelledex, vendor_id, app_version, app_status, user_date_time}}.
        if (emailAddress == null || emailAddress.equals(""))
            emailAddress = "Not Configured";
        if (pelledexUsername == null || pelledexUsername.equals(""))
            pelledexUsername = "Not Configured";

        JSONObject jsonObject = new JSONObject();
        JSONObject j = new JSONObject();

        try {
            jsonObject.put("email", emailAddress);
            jsonObject.put("pelledex", pelledexUsername);
            jsonObject.put("vendor_id", Build.SERIAL);
            jsonObject.put("app_version", "1.1.1");
            jsonObject.put("app_status", CaptureActivity.appStatus);
            jsonObject.put("user_date_time", getDateTime());

            j.put("key", "MOBILE_APP_ANDROID_PAGE_CROPPED");
            j.put("value", jsonObject);

        } catch (Exception e) {
            e.printStackTrace();
        }

        return j;
    }

    private String getDateTime() {
        // Current time in the device's default locale and date-time style.
        DateFormat dateFormat = DateFormat.getDateTimeInstance();
        Date date = new Date();
        return dateFormat.format(date);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // A backgrounded app reports Open_Your_Addin. Otherwise it reports Getting_Things_Done
        // when any pages are captured, else Ready_To_Capture. Nothing is sent without a stored
        // email.
        if (Utils.isApplicationSentToBackground(getApplicationContext())) {
            SharedPreferences pref = getSharedPreferences(getString(R.string.pref_file_name), MODE_PRIVATE);
            String emailId = pref.getString(getString(R.string.email_address), "");


            if (emailId != null && !emailId.equals(""))
                VolleyCalls.sendNotificationUpdate(this, notificationUpdate, emailId, getString(R.string.Open_Your_Addin));
        } else {
            SharedPreferences pref = getSharedPreferences(getString(R.string.pref_file_name), MODE_PRIVATE);
            String emailId = pref.getString(getString(R.string.email_address), "");

            if (emailId != null && !emailId.equals("")) {
                if (BitmapUtils.captureOriginalImagePathsList.size() > 0)
                    VolleyCalls.sendNotificationUpdate(this, notificationUpdate, emailId, getString(R.string.Getting_Things_Done));
                else
                    VolleyCalls.sendNotificationUpdate(this, notificationUpdate, emailId, getString(R.string.Ready_To_Capture));
            }
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops the reference so the bitmap can be collected; it is not recycled here.
        if (original != null && !original.isRecycled()) {
            original = null;
        }
        System.gc();
        Runtime.getRuntime().gc();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // overridePendingTransition after finish applies the top-to-bottom slide instead of the
        // default exit.
        finish();
        overridePendingTransition(R.anim.enter_from_top, R.anim.exit_to_bottom);
    }

}
