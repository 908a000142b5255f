package com.pelledex.pelledex365;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.annotation.RequiresApi;
import android.support.v4.content.FileProvider;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.pelledex.pelledex365.callBacks.AttachPDFListener;
import com.pelledex.pelledex365.callBacks.BlobUploadListener;
import com.pelledex.pelledex365.callBacks.CreatePDFsListener;
import com.pelledex.pelledex365.callBacks.GetCreatedPDFListener;
import com.pelledex.pelledex365.callBacks.OnDirectUploadToPelledexResponse;
import com.pelledex.pelledex365.callBacks.OnGetUserCompleteListener;
import com.pelledex.pelledex365.callBacks.OnUploadToThirdPartyAppResponse;
import com.pelledex.pelledex365.callBacks.PDFFromTiffCreatedListener;
import com.pelledex.pelledex365.callBacks.PelledexUploadListener;
import com.pelledex.pelledex365.callBacks.TiffGenerateListener;
import com.pelledex.pelledex365.callBacks.TiffUploadedToBlobListener;
import com.pelledex.pelledex365.callBacks.UserAvailabilityListener;
import com.pelledex.pelledex365.custom.CustomPagerAdapter;
import com.pelledex.pelledex365.custom.TouchImageView;
import com.pelledex.pelledex365.e365emun.ColourFormat;
import com.pelledex.pelledex365.entity.E365Image;
import com.pelledex.pelledex365.entity.Index;
import com.pelledex.pelledex365.entity.ThirdPartyApp;
import com.pelledex.pelledex365.utils.BitmapUtils;
import com.pelledex.pelledex365.utils.CreatePDF;
import com.pelledex.pelledex365.utils.DeviceSpec;
import com.pelledex.pelledex365.utils.JSONUtils;
import com.pelledex.pelledex365.utils.OpencvUtil;
import com.pelledex.pelledex365.utils.Utils;
import com.eralp.circleprogressview.CircleProgressView;
import com.eralp.circleprogressview.ProgressAnimationListener;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.microsoft.azure.mobile.analytics.Analytics;
import com.microsoft.windowsazure.messaging.NotificationHub;
import com.microsoft.windowsazure.notifications.NotificationsManager;
import id.zelory.compressor.Compressor;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Type;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pl.droidsonroids.gif.GifTextView;

import static com.pelledex.pelledex365.utils.BitmapUtils.captureOriginalImagePathsList;

/**
 * The preview screen. It shows the pages in BitmapUtils.captureOriginalImagePathsList one at a
 * time; from here the user can rotate, crop or re-filter pages, or send them. It lays out the
 * capture's tags and sends the pages as PDFs, TIFFs or JPEGs to the Outlook add-in through blob
 * storage, to the user's workspace or directly to a Pelledex library, showing progress in a
 * circular dialog. It is its own listener for user lookups and availability checks.
 */
public class PreviewViewPager extends AppCompatActivity implements OnGetUserCompleteListener, UserAvailabilityListener {

    /**
     * Semicolon-separated key=value pairs in the storage connection-string format.
     */
    public static final String STORAGE_CONNECTION_STRING = "UseDevelopmentStorage=true";

    private static final String TAG = "MainFragment";

    private static final int CROP_IMAGE_REQUEST_CODE = 1;
    /**
     * Shared by every instance and kept between launches of this screen: 1 colour (the default),
     * 2 grayscale, 0 black-and-white. Zero sends pages through TIFF generation in every action; any
     * other value uses the captured final images directly, grouped into PDFs or uploaded one JPEG
     * at a time.
     */
    public static int filterMode = 1;
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

    private TextView sendButton;

    private boolean isDirectOutlookUpload;
    private String uploadPelledexStart;

    private boolean statusUserExist = false;
    Index index;

    String pelledexUpdateState;
    public String notificationUpdate;
    String sendDirectlyToPelledexURL;
    public String attachDocsURL;

    private Dialog dialogEmailInvalid;

    static boolean dialogCreated;
    /**
     * Static flag that keeps its last value across instances and is read by the Outlook action.
     */
    public static boolean availabilityStatus = false;

    /**
     * Static target URL for every printLog call in this class.
     */
    public static String logsUrl;
    public static String pelledexUsername;

    LinearLayout tagCloudRoot;

    /**
     * Static alias of BitmapUtils.captureOriginalImagePathsList once prepareSendDialog has run, so
     * it outlives this activity instance.
     */
    public static List<E365Image> finalImagePathsList;

    OnGetUserCompleteListener onGetUserCompleteListener;
    UserAvailabilityListener onGetUserAvailabilityListner;

    private Dialog dialogprogress;
    /**
     * Starting progress for the Outlook attach, between 10 and 29.
     */
    private float randstart;
    private float percen;
    private Dialog dialogAskUploadToPelledex;
    public String createPDFURL;
    public String attachPDFURL;
    String uploadToWorkspaceURL;
    String thirdPartyAppUploadURL;
    String getTextPredictionsURL;
    String getReferenceDataURL;
    /**
     * Static, so it outlives this activity and the upload callbacks can count pages across the
     * whole upload. It is the index of the page being uploaded: each workspace or Outlook upload
     * resets it to 0 before it starts, and each per-page upload starts from the value it holds.
     */
    public static int mUploadedPageCount = 0;
    /**
     * Names of uploaded blobs, filled in upload order and cleared together with mUploadedPageCount
     * before each workspace or Outlook upload, so its size tracks the counter.
     */
    private List<String> mUploadedBlobNames = new ArrayList<String>();
    public String USER_EXIST_CHECK_URL;
    public static String emailAdress;

    String tagProfileGetDataURL;

    public String userAvailabilityURL;

    private Dialog emptyEmailDialog;

    private Dialog noTagsAvailableDialog;

    private Dialog nicEmptyDialog;
    private Dialog invalidNICDialog;
    private Dialog noNetworkDialog;
    private Dialog selectSendPelledexTypeDialog;
    private Dialog indexDialog;
    private Dialog tagProfileDialog;
    /**
     * Re-entry guard for the open-with action.
     */
    private boolean isLocked = false;

    private Dialog enterNICDialog;

    private Dialog uploadedToScaleSuccessDialog;
    /**
     * Static, so one Dialog is shared by every instance of this activity.
     */
    private static Dialog dialog;

    /**
     * progress is the amount added for each uploaded group, and finalProgress is the running total
     * shown on the circle.
     */
    float progress;
    float finalProgress;

    int totalpageCount;

    private Dialog addNewOutlookAccount;

    String previousDocType;

    int uploadedCount;

    int addedPageCount;
    SharedPreferences sharedPreferences;
    String url;
    GifTextView progressBar;
    CustomPagerAdapter mCustomPagerAdapter;

    int rotate = 1;
    String page = "";
    int E365ImageRotatedAngle = 0;
    /**
     * Page counters filled by prepareSendDialog from the shared page list.
     */
    int capturedCount = 0;
    int browsedCount = 0;
    int rotatedAngle = 0;
    String skaleServerURL = "https://upload-service.example/api/";
    /**
     * Either "PDF" or "Image". Every action compares it with "PDF" only.
     */
    String docType = "PDF";
    /**
     * "Yes" only after the upload-to-Pelledex row is tapped; "No" for the email and Outlook actions.
     */
    String ClickedOnPelledex = "No";
    /**
     * These two flags let only one rotation run at a time; both are cleared once the rotate task
     * ends.
     */
    private boolean isRotating = false;
    private boolean mIsUpdateExifDataCompleted = true;

    /**
     * Called once per uploaded page blob. Pages go up one at a time: each completion starts the
     * next upload until every adapter page is done, then all blobs are attached in a single call.
     */
    BlobUploadListener mAttachToOutlookPluginJepgBlobUploadListener = new BlobUploadListener() {
        @Override
        public void onBlobUploadCompleted(String fileName) {
            int i = mViewPager.getAdapter().getCount();
            // Spreads the span from randstart to 50 evenly over the pages. For example, randstart
            // 10 with 4 pages adds 10 per page, 40 in all.
            float a = (50 - randstart) / i;

            percen = percen + a;

            // Static and shared with the workspace upload, which resets it to 0 before reuse. It
            // is incremented before the comparison below, so the last page's callback takes the
            // else branch.
            ++mUploadedPageCount;

            mUploadedBlobNames.add(fileName);

            // Chains the next page's upload. Pages are never uploaded in parallel.
            if (mUploadedPageCount < mViewPager.getAdapter().getCount()) {

                attachToOutlookPlugin();

            } else {

                // Builds two parallel comma-separated lists in upload order, so entry k of names
                // pairs with entry k of fullFileName. Display names are numbered from 1, with
                // ".jpg" when the blob name contains it and ".tiff" otherwise. For example, blobs
                // "a.jpg","b.png" give "<prefix>1.jpg,<prefix>2.tiff".
                String fileNamePrefix = getString(R.string.fileNameImages);
                int count = 1;
                String names = "";
                String fullFileName = "";
                for (String imageBlobName : mUploadedBlobNames) {
                    // An empty accumulator marks the first entry, so the lists get no leading
                    // comma.
                    if (names.equals("")) {
                        if(imageBlobName.contains(".jpg")){
                            names = imageBlobName;
                            fullFileName = fileNamePrefix + count + ".jpg";
                            count++;
                        } else{
                            names = imageBlobName;
                            fullFileName = fileNamePrefix + count + ".tiff";
                            count++;
                        }
                    } else {
                        names += "," + imageBlobName;
                        if(imageBlobName.contains(".jpg")){
                            fullFileName += "," + fileNamePrefix + count + ".jpg";
                            count++;
                        } else{
                            fullFileName += "," + fileNamePrefix + count + ".tiff";
                            count++;
                        }
                    }
                }
                VolleyCalls.attachImages(getApplicationContext(), attachDocsURL, names, fullFileName, emailAdress, new AttachPDFListener() {
                    @Override
                    public void onAttachCompleted() {
                        // The progress dialog shows the done layout, then closes itself after 1000
                        // ms.
                        dialogprogress.setContentView(R.layout.done);

                        final Dialog doneDialog = dialogprogress;
                        final Timer T = new Timer();
                        T.schedule(new TimerTask() {
                            @Override
                            public void run() {
                                doneDialog.dismiss();
                                // Cancelling after the single run ends the timer's background
                                // thread.
                                T.cancel();
                            }
                        }, 1000);
                        // The follow-on workspace upload needs a non-empty access token. "ask"
                        // waits for the user to confirm, "auto" starts at once, and any other
                        // state does nothing further.
                        if (!accessToken.equals("")) {
                            if (pelledexUpdateState.equals("ask")) {
                                dialogAskUploadToPelledex.show();
                                dialogAskUploadToPelledex.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                                dialogAskUploadToPelledex.setCanceledOnTouchOutside(false);
                                dialogAskUploadToPelledex.findViewById(R.id.saveTextView).setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        dialogAskUploadToPelledex.dismiss();
                                        dialogprogress = new Dialog(PreviewViewPager.this);
                                        showProgress(dialogprogress);
                                        CircleProgressView circleProgressView = (CircleProgressView)dialogprogress.findViewById(R.id.circle_progress_view);
                                        animationPelledex(circleProgressView);
                                        // The counter and blob list are reset before reuse.
                                        // Otherwise the next upload chain would start with the
                                        // count already at the page total and the previous blob
                                        // names still listed.
                                        mUploadedBlobNames.clear();
                                        mUploadedPageCount = 0;
                                        uploadToMyWorkspace(accessToken);
                                    }
                                });
                                dialogAskUploadToPelledex.findViewById(R.id.cancelTextView).setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        dialogAskUploadToPelledex.dismiss();
                                    }
                                });
                            } else if (pelledexUpdateState.equals("auto")) {
                                mUploadedBlobNames.clear();
                                mUploadedPageCount = 0;
                                uploadToMyWorkspace(accessToken);
                            }
                        }
                        // Logging and analytics run whether or not a workspace upload follows.
                        VolleyCalls.printLog(getApplicationContext(), logsUrl, createJson("MOBILE_APP_ANDROID_ATTACHED_TO_ADD-IN"));
                        Analytics.trackEvent("MOBILE_APP_ANDROID_ATTACHED_TO_ADD-IN", createHashMap());
                    }
                });
            }
        }
    };

    /**
     * Called once, for the single combined PDF blob.
     */
    BlobUploadListener mBlobUploadListener = new BlobUploadListener() {
        @Override
        public void onBlobUploadCompleted(String fileName) {

            Random rand = new Random();
            // nextInt(26) yields 0–25, so the shown progress is 60–85. It is a display value set
            // between the blob upload and the attach.
            float randomNum = rand.nextInt(26) + 60;

            CircleProgressView circleProgressView = (CircleProgressView)dialogprogress.findViewById(R.id.circle_progress_view);

            circleProgressView.setProgress(randomNum);

            // The one blob is attached under the display name from R.string.fileNamePDF.
            VolleyCalls.attachPdf(getApplicationContext(), attachPDFURL, fileName, getString(R.string.fileNamePDF), emailAdress, new AttachPDFListener() {
                @Override
                public void onAttachCompleted() {
                    // Same completion flow as the per-page listener, but the done layout stays
                    // 1500 ms.
                    dialogprogress.setContentView(R.layout.done);

                    final Dialog doneDialog = dialogprogress;
                    final Timer t = new Timer();
                    t.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            doneDialog.dismiss();
                            t.cancel();
                        }
                    }, 1500);
                    if (!accessToken.equals("")) {
                        if (pelledexUpdateState.equals("ask")) {
                            dialogAskUploadToPelledex.show();
                            dialogAskUploadToPelledex.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                            dialogAskUploadToPelledex.setCanceledOnTouchOutside(false);
                            dialogAskUploadToPelledex.findViewById(R.id.saveTextView).setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    dialogAskUploadToPelledex.dismiss();
                                    dialogprogress = new Dialog(PreviewViewPager.this);
                                    showProgress(dialogprogress);
                                    CircleProgressView circleProgressView = (CircleProgressView) dialogprogress.findViewById(R.id.circle_progress_view);
                                    animationPelledex(circleProgressView);
                                    // Reset so the workspace upload counts its pages from 0 with
                                    // an empty name list.
                                    mUploadedBlobNames.clear();
                                    mUploadedPageCount = 0;
                                    uploadToMyWorkspace(accessToken);
                                }
                            });
                            dialogAskUploadToPelledex.findViewById(R.id.cancelTextView).setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    dialogAskUploadToPelledex.dismiss();
                                }
                            });
                        } else if (pelledexUpdateState.equals("auto")) {
                            mUploadedBlobNames.clear();
                            mUploadedPageCount = 0;
                            uploadToMyWorkspace(accessToken);
                        }
                    }
                    VolleyCalls.printLog(getApplicationContext(), logsUrl, createJson("MOBILE_APP_ANDROID_ATTACHED_TO_ADD-IN"));
                    Analytics.trackEvent("MOBILE_APP_ANDROID_ATTACHED_TO_ADD-IN", createHashMap());
                }
            });
        }
    };

    FrameLayout disableScreenFrameLayout;


    ViewPager mViewPager;

    FrameLayout progressBarfilterFrameLayout;
    FrameLayout tagsFrame;
    ImageView mApplyFilterButtonImageView, mRotateButtonImageView, mCropButtonImageView;

    private LinearLayout bottomBar;
    View groupview;

    ImageView backbutton;
    String accessToken;
    String getInheritedReferenceData;

    int mRecievedPDFCount;

    ViewGroup insertPoint;

    @RequiresApi(api = Build.VERSION_CODES.M)
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {

        super.onCreate(savedInstanceState);


        setContentView(R.layout.activity_preview_view_pager);

        //resize layout when the soft keyboard shows
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        // crop, rotate and re-apply filter buttons
        mCropButtonImageView = (ImageView) findViewById(R.id.cropButtonImageView);
        mRotateButtonImageView = (ImageView) findViewById(R.id.rotateImageView);
        mApplyFilterButtonImageView = (ImageView) findViewById(R.id.applyFilterButtonImageView);

        final FrameLayout tutFrameLayout1 = (FrameLayout) findViewById(R.id.tutFrameLayout1);
        final FrameLayout tutFrameLayout2 = (FrameLayout) findViewById(R.id.tutFrameLayout2);

        // The capture screen reads this static flag to learn it was reached from this preview.
        CaptureActivity.isFromPreviewViewPager = true;

        Toolbar toolbar = (Toolbar) findViewById(R.id.mainToolBar);

        RelativeLayout layout = (RelativeLayout) toolbar.getParent();

        disableScreenFrameLayout = (FrameLayout) findViewById(R.id.disable_screen);

        TextView centeredTitle = (TextView) toolbar.findViewById(R.id.toolbar_title);

        sendButton = (TextView) toolbar.findViewById(R.id.sendButton);


        backbutton = (ImageView) toolbar.findViewById(R.id.toolbarBackButton);

        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayShowTitleEnabled(false);

        tutFrameLayout1.bringToFront();

        mViewPager = (ViewPager) findViewById(R.id.pager);

        tagCloudRoot = (LinearLayout) findViewById(R.id.tag_group);
        tagsFrame = (FrameLayout) findViewById(R.id.tagsFrameLayout);


        bottomBar = (LinearLayout) findViewById(R.id.bottomBar);

        DeviceSpec.makeTransparentStatusBar(this);

        //api end urls
        String domain = getString(R.string.pelledexDomain);
        USER_EXIST_CHECK_URL = "https://" + domain + "/api/research/mobilecapture.asmx/UserExists";
        userAvailabilityURL = "https://" + domain + "/api/research/mobilecapture.asmx/CheckUserAvailability";
        attachDocsURL = "https://" + domain + "/api/research/mobileCapture.asmx/pushDocumentsToEmail";
        logsUrl = "https://" + domain + "/api/telemetry";
        createPDFURL = "http://processing.capture.example/api/intel";
        notificationUpdate = "https://" + domain + "/api/research/mobilecapture.asmx/statusMessage";
        attachPDFURL = "https://" + domain + "/api/research/mobileCapture.asmx/pushDocumentToEmail";
        sharedPreferences = getApplicationContext().getSharedPreferences(getString(R.string.pref_file_name), Context.MODE_PRIVATE);
        pelledexUsername = sharedPreferences.getString(getString(R.string.pelledex_username), "");

        progressBarfilterFrameLayout = (FrameLayout) findViewById(R.id.progressBarfilterFrameLayout);

        TextView tutTextView1 = (TextView) findViewById(R.id.sendTutTextView);
        TextView tutTextView2Swipe = (TextView) findViewById(R.id.swipeTextView);
        TextView tutTextView2tapanywhere = (TextView) findViewById(R.id.tapAnywhereTextView);

        TextView tutTextView3 = (TextView) findViewById(R.id.cropTextView);
        TextView tutTextView4 = (TextView) findViewById(R.id.editTextView);
        TextView tutTextView5 = (TextView) findViewById(R.id.rotateTextView);

        Typeface customFont = Typeface.createFromAsset(getAssets(), "VarelaRound-Regular.ttf");

        sendButton.setTypeface(customFont);
        tutTextView1.setTypeface(customFont);
        tutTextView2tapanywhere.setTypeface(customFont);
        tutTextView2Swipe.setTypeface(customFont);
        tutTextView3.setTypeface(customFont);
        tutTextView4.setTypeface(customFont);
        tutTextView5.setTypeface(customFont);
        centeredTitle.setTypeface(customFont);

        progressBar = (GifTextView) findViewById(R.id.progressBar);
        progressBar.setVisibility(View.GONE);
        sendButton.setVisibility(View.VISIBLE);
        centeredTitle.setText("Preview");
        toolbar.setVisibility(View.VISIBLE);
        centeredTitle.setTextSize(TypedValue.COMPLEX_UNIT_PT, 8.5f);

        sharedPreferences = getApplicationContext().getSharedPreferences(getString(R.string.pref_file_name), Context.MODE_PRIVATE);
        // Endpoints below are built from the connected server URL saved in preferences, falling
        // back to the default host when none is stored.
        url = sharedPreferences.getString(getString(R.string.connectedPelledexUrl), "https://auth.capture.example");
        uploadToWorkspaceURL = url + getString(R.string.uploadToMyworkspaceUrl);
        pelledexUpdateState = sharedPreferences.getString(getString(R.string.stateUploadToPelledex), "ask");

        // An empty token means no stored login; the auto-upload path below checks for it.
        accessToken = sharedPreferences.getString(getString(R.string.accesstoken), "");


        tagProfileGetDataURL = url + getString(R.string.getTagProfiles);
        getReferenceDataURL = url + getString(R.string.getIndexReferenceData);
        getInheritedReferenceData = url + getString(R.string.getInheritedIndexReferenceData);
        getTextPredictionsURL = url + getString(R.string.getTextPredictionsURL);
        sendDirectlyToPelledexURL = url + getString(R.string.directUploadToPelledexURL);
        // Third-party uploads use their own base URL resource, not the connected server URL.
        thirdPartyAppUploadURL = getString(R.string.thirdPartyAppsBaseURL) + getString(R.string.uploadToThirdPartyAppURL);
        onGetUserCompleteListener = this;
        onGetUserAvailabilityListner = this;

        mCustomPagerAdapter = new CustomPagerAdapter(PreviewViewPager.this, BitmapUtils.captureOriginalImagePathsList,mViewPager);


        Bundle bundle = getIntent().getExtras();
        if (bundle != null)
        {
            bundle.getString("fromRetake");
            page = bundle.getString("page");
        }

        // On first run the tutorial overlay stays up and the edit and send controls stay disabled
        // until it is dismissed.
        if (sharedPreferences.getBoolean("firstrunPreview", true))
        {
            mCropButtonImageView.setEnabled(false);
            mRotateButtonImageView.setEnabled(false);
            mApplyFilterButtonImageView.setEnabled(false);
            sendButton.setEnabled(false);
        } else if (!sharedPreferences.getBoolean("firstrunPreview", true))
        {
            tutFrameLayout1.setVisibility(View.GONE);
            tutFrameLayout2.setVisibility(View.GONE);
        }

        tutFrameLayout1.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                mCropButtonImageView.setEnabled(true);
                mRotateButtonImageView.setEnabled(true);
                mApplyFilterButtonImageView.setEnabled(true);
                sendButton.setEnabled(true);

                android.content.SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putBoolean("firstrunPreview", false);
                // commit() writes the flag at once, so the tutorial does not come back on the next
                // launch.
                editor.commit();

                // Both overlays fade over 500 ms. They are set to GONE only when the first fade
                // ends, so they do not keep taking taps while invisible.
                ObjectAnimator animator = ObjectAnimator.ofFloat(tutFrameLayout1, "alpha", 1f, 0f);
                animator.setDuration(500);
                animator.start();
                animator.addListener(new AnimatorListenerAdapter()
                {
                    @Override
                    public void onAnimationEnd(Animator animation)
                    {
                        super.onAnimationEnd(animation);
                        tutFrameLayout1.setVisibility(View.GONE);
                        tutFrameLayout2.setVisibility(View.GONE);
                    }
                });

                ObjectAnimator animator2 = ObjectAnimator.ofFloat(tutFrameLayout2, "alpha", 1f, 0f);
                animator2.setDuration(500);
                animator2.start();

            }
        });


        // Tapping the bottom controls also dismisses the tutorial, but at once with no fade. It
        // sets the same first-run flag.
        findViewById(R.id.bottomControlsRelativeLayout).setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View view)
            {
                tutFrameLayout1.setVisibility(View.GONE);
                tutFrameLayout2.setVisibility(View.GONE);

                mCropButtonImageView.setEnabled(true);
                mRotateButtonImageView.setEnabled(true);
                mApplyFilterButtonImageView.setEnabled(true);
                sendButton.setEnabled(true);

                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putBoolean("firstrunPreview", false);
                editor.commit();
            }

        });
        String defaultPage = getIntent().getStringExtra("default_page_no");
        int pageno  = getIntent().getIntExtra("pagenumber",0);

        mViewPager.setAdapter(mCustomPagerAdapter);

        String total = Integer.toString(BitmapUtils.captureOriginalImagePathsList.size());
        // ViewPager items are zero-based and the title is one-based: item 0 of 3 pages shows "1 of
        // 3".
        int currentPage = mViewPager.getCurrentItem() + 1;

        centeredTitle.setText(currentPage + " of " + total);

        int bw = 0;
        int colour = 0;
        int gray = 0;
        for (int i = 0; i < BitmapUtils.captureOriginalImagePathsList.size(); i++)
        {

            E365Image e365Image = BitmapUtils.captureOriginalImagePathsList.get(Integer.parseInt("" + i));


            if (e365Image.getColourFormat() == ColourFormat.COLOUR)
            {
                colour = colour + 1;
            } else if (e365Image.getColourFormat() == ColourFormat.GRAYSCALE)
            {
                gray = gray + 1;
            } else
            {
                bw = bw + 1;
            }

        }

        // This runs only when the pages are not all one format. An empty list makes every counter
        // equal to the size of 0, so it takes the else branch instead.
        if (gray != BitmapUtils.captureOriginalImagePathsList.size() && bw != BitmapUtils.captureOriginalImagePathsList.size() && colour != BitmapUtils.captureOriginalImagePathsList.size())
        {
            class CompressImageTaskColourImage extends AsyncTask<Void, Void, Void>
            {
                // Read on the main thread when the task is made, before onCreate sets filterMode
                // from the first page below.
                final int targetFilterMode = filterMode;

                @Override
                protected Void doInBackground(Void... params)
                {

                    OpencvUtil opencvUtil = new OpencvUtil();


                    for (int i = 0; i < BitmapUtils.captureOriginalImagePathsList.size(); i++)
                    {

                        E365Image e365Image = BitmapUtils.captureOriginalImagePathsList.get(Integer.parseInt("" + i));

                        int filterModeCode = 0;

                        if (e365Image.getColourFormat() == ColourFormat.COLOUR)
                        {
                            filterModeCode = 1;
                        } else if (e365Image.getColourFormat() == ColourFormat.GRAYSCALE)
                        {
                            filterModeCode = 2;
                        }

                        // Pages are brought to the format held in targetFilterMode. The page's own
                        // code uses the same numbering as filterMode: 1 colour, 2 grayscale, 0 (the
                        // else branch) black-and-white. Only targets 2 and 0 are produced below,
                        // so with target 1 the mismatched pages keep their current files.
                        if (targetFilterMode != filterModeCode)
                        {
                            Bitmap bitmap = BitmapUtils.decodeSampledBitmapFile(e365Image.getFinalImagePath());

                            if (targetFilterMode == 2)
                            {
                                Bitmap g = opencvUtil.getGrayBitmap(bitmap);
                                BitmapUtils.captureOriginalImagePathsList.get(i).setColourFormat(ColourFormat.GRAYSCALE);
                                BitmapUtils.saveImageInExternalStorageFinalDirectory(getApplicationContext(), g, BitmapUtils.captureOriginalImagePathsList.get(i).getFinalImagePath());
                                Bitmap bitmapCompressed = null;
                                try
                                {
                                    bitmapCompressed = new Compressor(getApplicationContext()).compressToBitmap(new File(BitmapUtils.captureOriginalImagePathsList.get(i).getFinalImagePath()));
                                    BitmapUtils.saveImageInExternalStorageFinalDirectory(getApplicationContext(), bitmapCompressed, BitmapUtils.captureOriginalImagePathsList.get(i).getFinalImagePath());
                                } catch (IOException e)
                                {
                                    e.printStackTrace();
                                }
                            } else if (targetFilterMode == 0)
                            {
                                Bitmap g = opencvUtil.applyCompressionAndGetPreview(bitmap);
                                BitmapUtils.captureOriginalImagePathsList.get(i).setColourFormat(ColourFormat.BnW);
                                BitmapUtils.saveImageInExternalStorageFinalDirectory(getApplicationContext(), g, BitmapUtils.captureOriginalImagePathsList.get(i).getFinalImagePath());
                            }


                        }

                    }

                    return null;
                }

                @Override
                protected void onPreExecute()
                {
                    super.onPreExecute();

                    // The progress overlay is brought to the front and the controls and back
                    // button are disabled while the files are being rewritten.
                    progressBarfilterFrameLayout.bringToFront();
                    progressBarfilterFrameLayout.setVisibility(View.VISIBLE);

                    sendButton.setEnabled(false);
                    backbutton.setEnabled(false);
                    mApplyFilterButtonImageView.setEnabled(false);
                    mRotateButtonImageView.setEnabled(false);
                    mCropButtonImageView.setEnabled(false);
                }

                @Override
                protected void onPostExecute(Void aVoid)
                {
                    super.onPostExecute(aVoid);


                    // The adapter is refreshed so the pager shows the rewritten files.
                    mCustomPagerAdapter.notifyDataSetChanged();

                    // The starting page is chosen only after every file has been rewritten. It is
                    // taken from "default_page_no" first, then the "page" extra, then the int
                    // "pagenumber" extra, which defaults to 0. The string extras must parse as
                    // integers, or parseInt throws.
                    if(defaultPage != null && !defaultPage.equals(""))
                    {
                        mViewPager.setCurrentItem(Integer.parseInt(defaultPage));

                    }else if (page  != null && !page.equals(""))
                    {
                        mViewPager.setCurrentItem(Integer.parseInt(page));
                    } else
                    {
                        mViewPager.setCurrentItem(pageno);
                    }

                    progressBarfilterFrameLayout.setVisibility(View.GONE);

                    sendButton.setEnabled(true);
                    backbutton.setEnabled(true);
                    mApplyFilterButtonImageView.setEnabled(true);
                    mRotateButtonImageView.setEnabled(true);
                    mCropButtonImageView.setEnabled(true);


                }
            }

            CompressImageTaskColourImage compressImageTaskColour = new CompressImageTaskColourImage();
            compressImageTaskColour.execute();
        }
        else
        {
            if (defaultPage != null && !defaultPage.equals(""))
            {
                mViewPager.setCurrentItem(Integer.parseInt(defaultPage));

            } else if (page  != null && !page.equals(""))
            {
                mViewPager.setCurrentItem(Integer.parseInt(page));
            } else
            {
                mViewPager.setCurrentItem(pageno);
            }
        }

        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener()
        {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
            {
                // This fires over and over while a page is dragged. It reads getCurrentItem()
                // rather than position, so the title, filter mode, rotation angle and tags follow
                // the page the pager has settled on.
                ImageView imageView = (ImageView) mViewPager.findViewWithTag("" + position);
                String total = Integer.toString(BitmapUtils.captureOriginalImagePathsList.size());
                int currentPage = mViewPager.getCurrentItem() + 1;
                centeredTitle.setText(currentPage + " of " + total);
                //handling rotation
                final E365Image e365Image = BitmapUtils.captureOriginalImagePathsList.get(Integer.parseInt("" + mViewPager.getCurrentItem()));

                E365ImageRotatedAngle = e365Image.getRotatedAngle();
                rotate = 1;
                //handling FilterMode
                if (e365Image.getColourFormat() == ColourFormat.COLOUR)
                {
                    filterMode = 1;
                    mApplyFilterButtonImageView.setImageResource(R.drawable.colour_filter_icon);
                } else if (e365Image.getColourFormat() == ColourFormat.GRAYSCALE)
                {
                    filterMode = 2;
                    mApplyFilterButtonImageView.setImageResource(R.drawable.grayscale_filter_icon);
                } else if (e365Image.getColourFormat() == ColourFormat.BnW)
                {
                    filterMode = 0;
                    mApplyFilterButtonImageView.setImageResource(R.drawable.blacknwhite_filter_icon);
                }

                final String tags = e365Image.getTags();


                if (tagCloudRoot != null)
                {
                    if (tags != null)
                    {
                        // Old tag views are removed before addTags, so the same tags are not added
                        // twice. Both branches then rebuild the tags from the page's JSON.
                        if (tagCloudRoot.getChildCount() > 0)
                        {
                            tagCloudRoot.removeAllViews();
                            try
                            {
                                addTags(tags);
                            } catch (JSONException e)
                            {
                                e.printStackTrace();
                            }
                        } else
                        {
                            try
                            {
                                addTags(tags);
                            } catch (JSONException e)
                            {
                                e.printStackTrace();
                            }
                        }

                    } else
                    {

                        //remove tag cloud
                        tagCloudRoot.removeAllViews();
                        Toast.makeText(getApplicationContext(), "No TagCloud", Toast.LENGTH_LONG);
                    }

                }

            }

            @Override
            public void onPageSelected(int position)
            {

            }

            @Override
            public void onPageScrollStateChanged(int state)
            {

            }
        });

        // This seeds the rotation angle for the first page shown, before any scroll event has
        // fired.
        E365ImageRotatedAngle = BitmapUtils.captureOriginalImagePathsList.get(mViewPager.getCurrentItem()).getRotatedAngle();

        mRotateButtonImageView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {

                final E365Image e365Image = BitmapUtils.captureOriginalImagePathsList.get(mViewPager.getCurrentItem());
                E365ImageRotatedAngle = e365Image.getRotatedAngle();

                // The rotate counter goes back to 1 when it reaches 5. onPageScrolled also resets
                // it to 1.
                if (rotate == 5)
                {
                    rotate = 1;
                }

                // A second tap is ignored until both flags are reset in the finally block of
                // onPostExecute. That keeps two EXIF rewrites from running on the same files at
                // once.
                if (!isRotating && mIsUpdateExifDataCompleted)
                {
                    isRotating = true;
                    mIsUpdateExifDataCompleted = false;

                    // Page views are found through a tag holding their position as a string, the
                    // same key used in onPageScrolled.
                    TouchImageView touchImageView = (TouchImageView) mViewPager.findViewWithTag("" + mViewPager.getCurrentItem());
                    // This turns the view 90 degrees about its centre over 200 ms. It is only
                    // visual; the files are rotated in the background task.
                    RotateAnimation rotateAnimation = new RotateAnimation(0, 90f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);

                    rotateAnimation.setInterpolator(new LinearInterpolator());
                    rotateAnimation.setDuration(200);

                    touchImageView.startAnimation(rotateAnimation);

                    // The page index is passed as a parameter, so the page rotated is the one
                    // shown at the time of the tap, even if the user swipes during the work.
                    new AsyncTask<Integer, Void, Void>()
                    {

                        @Override
                        protected void onPreExecute()
                        {
                            super.onPreExecute();
                            mRotateButtonImageView.setEnabled(false);
                            mCropButtonImageView.setEnabled(false);
                            mApplyFilterButtonImageView.setEnabled(false);

                            progressBar.setVisibility(View.VISIBLE);
                            backbutton.setEnabled(false);
                        }

                        @Override
                        protected Void doInBackground(Integer... params)
                        {
                            E365Image mE365Image = BitmapUtils.captureOriginalImagePathsList.get(params[0]);

                            // The final, original and apply-filter files are all rotated, so a
                            // later crop or filter starts from the rotated image.
                            BitmapUtils.RotateBitmapWithExifInterface(mE365Image.getFinalImagePath().toString());

                            BitmapUtils.RotateBitmapWithExifInterface(mE365Image.getOriginalimagePath().toString());

                            BitmapUtils.RotateBitmapWithExifInterface(mE365Image.getmApplyFilterImagePath().toString());

                            // The value 90 is passed to setRotatedAngle after every tap.
                            mE365Image.setRotatedAngle(90);

                            BitmapUtils.captureOriginalImagePathsList.set(params[0], mE365Image);

                            return null;
                        }

                        @Override
                        protected void onPostExecute(Void aVoid)
                        {
                            super.onPostExecute(aVoid);
                            try
                            {
                                progressBar.setVisibility(View.GONE);
                                mCustomPagerAdapter.notifyDataSetChanged();

                                // The controls come back after 200 ms, the same length as the
                                // rotate animation.
                                new Handler().postDelayed(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {

                                        mRotateButtonImageView.setEnabled(true);
                                        mCropButtonImageView.setEnabled(true);
                                        mApplyFilterButtonImageView.setEnabled(true);
                                        backbutton.setEnabled(true);
                                    }
                                }, 200);


                            } catch (Exception e)
                            {
                                e.printStackTrace();
                            } finally
                            {
                                System.gc();
                                Runtime.getRuntime().gc();
                                mIsUpdateExifDataCompleted = true;
                                isRotating = false;
                            }
                        }

                    }.execute(mViewPager.getCurrentItem());
                }


            }
        });


        mCropButtonImageView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v) {

                // The collector is asked to run before the crop screen opens. The current page's
                // three image paths are passed, with its index as a string.
                System.gc();
                Runtime.getRuntime().gc();
                Intent intent = new Intent(PreviewViewPager.this, PreviewActivity.class);
                intent.putExtra("imagepath", BitmapUtils.captureOriginalImagePathsList.get(mViewPager.getCurrentItem()).getOriginalimagePath());
                intent.putExtra("finalimagepath", BitmapUtils.captureOriginalImagePathsList.get(mViewPager.getCurrentItem()).getFinalImagePath());
                intent.putExtra("applyfilterimagepath", BitmapUtils.captureOriginalImagePathsList.get(mViewPager.getCurrentItem()).getmApplyFilterImagePath());
                intent.putExtra("pagenumber", ""+mViewPager.getCurrentItem());
                PreviewViewPager.this.startActivity(intent);
                PreviewViewPager.this.overridePendingTransition(R.anim.enter_from_bottom, R.anim.exit_to_top);

            }
        });


        //apply Filter code
        mApplyFilterButtonImageView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {


                // This overlay stays up until onPostExecute hides it, so the screen takes no input
                // while all pages are rewritten.
                disableScreenFrameLayout.setVisibility(View.VISIBLE);

                // filterMode holds the current format and the tap moves on to the next one in the
                // cycle: black-and-white (0) goes to colour, colour (1) to grayscale, grayscale
                // (2) to black-and-white. The icon shows the format being applied. filterMode
                // itself is not changed here; onPageScrolled later reads it back from the page's
                // stored format.
                if (filterMode == 0)
                {
                    mApplyFilterButtonImageView.setImageResource(R.drawable.colour_filter_icon);
                } else if (filterMode == 1)
                {
                    mApplyFilterButtonImageView.setImageResource(R.drawable.grayscale_filter_icon);
                } else if (filterMode == 2)
                {
                    mApplyFilterButtonImageView.setImageResource(R.drawable.blacknwhite_filter_icon);
                }



                //Filtered Image
                new AsyncTask<Integer, Void, Void>()
                {

                    @Override
                    protected void onPreExecute()
                    {
                        super.onPreExecute();

                        mRotateButtonImageView.setEnabled(false);
                        mCropButtonImageView.setEnabled(false);
                        mApplyFilterButtonImageView.setEnabled(false);

                        progressBar.setVisibility(View.VISIBLE);
                        backbutton.setEnabled(false);


                    }

                    @Override
                    protected Void doInBackground(Integer... params)
                    {
                        OpencvUtil opencvUtil = new OpencvUtil();

                        for (int i = 0; i < BitmapUtils.captureOriginalImagePathsList.size(); i++)
                        {

                            E365Image e365Image = BitmapUtils.captureOriginalImagePathsList.get(Integer.parseInt("" + i));

                            // Every page, not only the visible one, is rebuilt from its
                            // apply-filter source image rather than from its final image, so
                            // filters never stack. Colour (mode 0) means the source is used
                            // unchanged.
                            Bitmap croppedImageBitmap = BitmapUtils.decodeSampledBitmapFile(e365Image.getmApplyFilterImagePath());

                            if (filterMode == 0)
                            {
                                croppedImageBitmap = BitmapUtils.decodeSampledBitmapFile(e365Image.getmApplyFilterImagePath());

                                BitmapUtils.captureOriginalImagePathsList.get(i).setColourFormat(ColourFormat.COLOUR);
                            } else if (filterMode == 1)
                            {
                                croppedImageBitmap = opencvUtil.getGrayBitmap(croppedImageBitmap);

                                BitmapUtils.captureOriginalImagePathsList.get(i).setColourFormat(ColourFormat.GRAYSCALE);
                            } else if (filterMode == 2)
                            {
                                croppedImageBitmap = opencvUtil.applyCompressionAndGetPreview(croppedImageBitmap);

                                BitmapUtils.captureOriginalImagePathsList.get(i).setColourFormat(ColourFormat.BnW);
                            }

                            // The Final directory under the app's files directory is created if it
                            // is missing, before any save.
                            File f = new File(getApplicationContext().getFilesDir() + "/Final");
                            if (!f.exists())
                            {
                                f.mkdir();
                            }
                            System.gc();



                            BitmapUtils.saveImageInExternalStorageFinalDirectory(getApplicationContext(), croppedImageBitmap, e365Image.getFinalImagePath());

                            // Only the grayscale output is read back from disk, compressed and
                            // saved over the same final file.
                            if (filterMode == 1)
                            {
                                Bitmap bitmapCompressed = null;
                                try
                                {
                                    bitmapCompressed = new Compressor(getApplicationContext()).compressToBitmap(new File(BitmapUtils.captureOriginalImagePathsList.get(i).getFinalImagePath()));
                                    BitmapUtils.saveImageInExternalStorageFinalDirectory(getApplicationContext(), bitmapCompressed, BitmapUtils.captureOriginalImagePathsList.get(i).getFinalImagePath());

                                } catch (IOException e)
                                {
                                    e.printStackTrace();
                                }
                            }

                            // Writing the filtered bitmap replaces the final file, so the page's
                            // stored rotation angle is applied to it again here.
                            int angle = e365Image.getRotatedAngle();
                            BitmapUtils.RotateBitmapWithExifInterface(e365Image.getFinalImagePath(), angle);

                            // The bitmap is recycled only after the final save; recycling it
                            // earlier would hand a recycled bitmap to the save call.
                            croppedImageBitmap.recycle();
                            System.gc();
                            Runtime.getRuntime().gc();

                        }

                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void aVoid)
                    {
                        super.onPostExecute(aVoid);

                        mRotateButtonImageView.setEnabled(true);
                        mCropButtonImageView.setEnabled(true);
                        mApplyFilterButtonImageView.setEnabled(true);

                        progressBar.setVisibility(View.GONE);
                        backbutton.setEnabled(true);

                        disableScreenFrameLayout.setVisibility(View.GONE);
                        mCustomPagerAdapter.notifyDataSetChanged();


                    }
                }.execute(mViewPager.getCurrentItem());
            }
        });


        // This sets the starting filterMode and icon because onPageScrolled has not run yet. In
        // the mixed-format case this runs before the background task has chosen the starting page.
        E365Image e365Image = BitmapUtils.captureOriginalImagePathsList.get(Integer.parseInt("" + mViewPager.getCurrentItem()));
        if (e365Image.getColourFormat() == ColourFormat.COLOUR)
        {
            filterMode = 1;
            mApplyFilterButtonImageView.setImageResource(R.drawable.colour_filter_icon);
        } else if (e365Image.getColourFormat() == ColourFormat.GRAYSCALE)
        {
            filterMode = 2;
            mApplyFilterButtonImageView.setImageResource(R.drawable.grayscale_filter_icon);
        } else if (e365Image.getColourFormat() == ColourFormat.BnW)
        {
            filterMode = 0;
            mApplyFilterButtonImageView.setImageResource(R.drawable.blacknwhite_filter_icon);
        }

        sendButton.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                prepareSendDialog();
            }

        });

        if (bundle != null)
        {
            uploadPelledexStart = bundle.getString("uploadToPelledexStart");

            // With "uploadToPelledexStart" set to "Yes", the upload starts straight away. It needs a
            // network and a stored access token; an empty token stops it with an authorization
            // toast.
            if (uploadPelledexStart != null && uploadPelledexStart.equals("Yes"))
            {
                prepareSendDialog();
                docType = bundle.getString("DocType", docType);
                if (Utils.isNetworkAvailable(getApplicationContext()))
                {
                    if (!accessToken.equals(""))
                    {
                        dialogprogress = new Dialog(PreviewViewPager.this);
                        showProgress(dialogprogress);
                        animationPelledex((CircleProgressView) dialogprogress.findViewById(R.id.circle_progress_view));

                        // The blob list and the static page count are reset before every upload,
                        // so counts from an earlier run do not carry over.
                        mUploadedBlobNames.clear();
                        mUploadedPageCount = 0;
                        uploadToMyWorkspace(accessToken);

                    } else
                    {
                        Toast.makeText(getApplicationContext(), "Authorization failed.", Toast.LENGTH_LONG).show();
                    }

                } else
                {
                    prepareNoNetworkDialog();
                    noNetworkDialog.show();
                    WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
                    layoutParams.copyFrom(noNetworkDialog.getWindow().getAttributes());
                    noNetworkDialog.getWindow().setAttributes(layoutParams);
                    // The transparent window background leaves only the dialog layout's own
                    // drawing visible.
                    noNetworkDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

                    noNetworkDialog.findViewById(R.id.okTextView).setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            noNetworkDialog.dismiss();
                        }
                    });
                }
            }
        }


        backbutton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // These static flags tell the capture screen how it was reached.
                CaptureActivity.isAppStarted = true;
                CaptureActivity.isFromPreviewViewPager = true;

                // Coming from a retake, this returns to the existing capture screen with CLEAR_TOP
                // and an empty destination, and clears the retake flag. Otherwise it finishes and
                // starts a new capture screen.
                if (CaptureActivity.isFromRetake)
                {
                    CaptureActivity.isFromRetake = false;

                    Intent intentToCaptureImage = new Intent(PreviewViewPager.this, CaptureActivity.class);
                    intentToCaptureImage.putExtra("destination", "");
                    intentToCaptureImage.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intentToCaptureImage);
                    finish();
                    PreviewViewPager.this.overridePendingTransition(R.anim.enter_from_left, R.anim.exit_to_right);

                } else
                {
                    finish();
                    Intent intent = new Intent(PreviewViewPager.this, CaptureActivity.class);
                    PreviewViewPager.this.startActivity(intent);
                    PreviewViewPager.this.overridePendingTransition(R.anim.enter_from_left, R.anim.exit_to_right);

                }


            }

        });


    }

    public void addTags(String pTagsJSONObjectAsString) throws JSONException {
        JSONObject tagsJSONObject = null;
        List<String> tagsList = new ArrayList<>();

        LayoutInflater inflater = getLayoutInflater();
        if (CaptureActivity.sendToPelledexSettingIsSet) {
            try {
                // A malformed JSON string is only logged. tagsJSONObject then stays null and the
                // list stays empty, which leads to the "No tags" toast.
                tagsJSONObject = new JSONObject(pTagsJSONObjectAsString);
            } catch (JSONException err) {
                err.printStackTrace();
            }
            if (tagsJSONObject != null) {
                Iterator itr = tagsJSONObject.keys();
                while (itr.hasNext()) {
                    String key = (String) itr.next();
                    // The values become tags, not the keys, in the key order the JSONObject gives.
                    // A non-string value is converted by getString, and a JSONException from it
                    // leaves this method.
                    tagsList.add(tagsJSONObject.getString(key));
                }
            }
        } else {
            // Without the send-to-Pelledex setting, the tags arrive as one dot-separated string.
            // Arrays.asList returns a fixed-size list, so nothing may be added to tagsList after
            // this.
            tagsList = Arrays.asList(pTagsJSONObjectAsString.split("\\."));
        }
        if (tagsList.size() == 0) {
            Toast.makeText(getApplicationContext(), "No tags", Toast.LENGTH_LONG).show();
        } else {
            LinearLayout rowLinearLayout = new LinearLayout(this);
            LinearLayout.LayoutParams currRowLLParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            rowLinearLayout.setOrientation(LinearLayout.HORIZONTAL);
            rowLinearLayout.setLayoutParams(currRowLLParams);
            int currWidth = 0, i = 0;

            Display display = getWindowManager().getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);


            // Tags are packed into horizontal rows by summing measured widths; when the total
            // passes the screen width, the current row is added and the overflowing tag opens a
            // new row. For example, on a 1080 px screen with tags of 400 px each, the third tag
            // brings the total to 1200, so two tags fill row one and the third starts row two.
            for (i = 0; i < tagsList.size(); i++) {
                groupview = inflater.inflate(R.layout.tag_element_disabled, null);
                TextView nameTextView = (TextView) groupview.findViewById(R.id.tag);
                String tag = tagsList.get(i);

                if (tag.contains(":")) {
                    // Only the text after the first colon is shown: "Type:Invoice" becomes
                    // "Invoice", "Type:" an empty tag, and anything after a second colon is dropped.
                    tag = tag.split(":", -1)[1];
                }

                nameTextView.setText(tag);
                nameTextView.setTextSize(getTextSize(getResources().getDisplayMetrics().densityDpi));
                nameTextView.setSingleLine(true);
                nameTextView.setEllipsize(TextUtils.TruncateAt.END);
                int deviceWidth = size.x;
                int deviceHeight = size.y;
                groupview.measure(deviceWidth, deviceHeight);
                int v = groupview.getMeasuredWidth();
                currWidth = currWidth + v;
                DisplayMetrics displayMetrics = new DisplayMetrics();
                getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
                if (displayMetrics.widthPixels < currWidth) {
                    tagCloudRoot.addView(rowLinearLayout);

                    rowLinearLayout = new LinearLayout(this);
                    LinearLayout.LayoutParams currRowLLParams1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    rowLinearLayout.setOrientation(LinearLayout.HORIZONTAL);
                    rowLinearLayout.setLayoutParams(currRowLLParams1);
                    // The new row already holds the overflowing tag, so its width is the starting
                    // total rather than zero.
                    currWidth = v;
                }

                rowLinearLayout.addView(groupview);
                // Each tag view carries its index in tagsList as its view tag.
                groupview.setTag(i);
            }
            rowLinearLayout.invalidate();
            // The last row is never added inside the loop, so it is added here, even when it holds
            // a single tag.
            tagCloudRoot.addView(rowLinearLayout);
            tagsFrame.bringToFront();
        }
    }

    /**
     * Only builds the dialog and sets its fonts. It is not shown here, and the OK view gets no
     * click listener here.
     */
    public void prepareNoNetworkDialog(){
        noNetworkDialog = new Dialog(PreviewViewPager.this);
        noNetworkDialog.setContentView(R.layout.no_network_dialog);
        TextView heading = (TextView)noNetworkDialog.findViewById(R.id.textView11);
        TextView body= (TextView)noNetworkDialog.findViewById(R.id.textView6);
        TextView ok = (TextView)noNetworkDialog.findViewById(R.id.okTextView);
        Typeface varelaTypeFace = Typeface.createFromAsset(getAssets(),"VarelaRound-Regular.ttf");
        Typeface firaSansTypeFace = Typeface.createFromAsset(getAssets(),"FiraSans-Book.otf");
        heading.setTypeface(varelaTypeFace);
        body.setTypeface(varelaTypeFace);
        ok.setTypeface(firaSansTypeFace);
    }

    /**
     * Builds the dialog that chooses between sending to My Workspace and sending directly to an
     * Pelledex library. The window background is made transparent so that only the layout's own
     * background shows.
     */
    public void prepareSelectPelledexSendTypeDialog(){
        selectSendPelledexTypeDialog = new Dialog(PreviewViewPager.this);
        selectSendPelledexTypeDialog.setContentView(R.layout.select_pelledex_send_type);
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        params.copyFrom(selectSendPelledexTypeDialog.getWindow().getAttributes());
        selectSendPelledexTypeDialog.getWindow().setAttributes(params);
        selectSendPelledexTypeDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        TextView workspaceTV = (TextView)selectSendPelledexTypeDialog.findViewById(R.id.sendToWorkspaceTV);
        TextView pelledexTV = (TextView)selectSendPelledexTypeDialog.findViewById(R.id.sendDirectlyToPelledexTV);
        Typeface typeface = Typeface.createFromAsset(getAssets(),"FiraSans-Book.otf");
        workspaceTV.setTypeface(typeface);
        pelledexTV.setTypeface(typeface);

        workspaceTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectSendPelledexTypeDialog.findViewById(R.id.selectSendToPelledexTypeLL).setEnabled(false);
                dialogprogress = new Dialog(PreviewViewPager.this);
                showProgress(dialogprogress);
                CircleProgressView mCircleProgressView = (CircleProgressView) dialogprogress.findViewById(R.id.circle_progress_view);

                animationPelledex(mCircleProgressView);
                //Send doc to myWorkspace.
                mUploadedBlobNames.clear();
                mUploadedPageCount = 0;
                uploadToMyWorkspace(accessToken);
                selectSendPelledexTypeDialog.dismiss();
            }
        });

        pelledexTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the first captured image's tags decide whether a direct send is allowed.
                // Null or empty tags show the no-tags dialog instead of uploading.
                if (captureOriginalImagePathsList.get(0).tags != null) {
                    if (captureOriginalImagePathsList.get(0).tags.length() > 0) {
                        //Call create pdf and post method for create pdf and send the generated pdf to pelledex library.
                        if (docType.equals("PDF")) {
                            if (filterMode != 0) {
                                List<List<E365Image>> sortedCapturedImages = sortE365ImagesAccordingToUploadJson();
                                CreatePDF.createMultiplePDF(getApplicationContext(), sortedCapturedImages);
                                // 97 percent is shared evenly among the grouped documents, and
                                // half of one share is shown at once. With 4 groups each gets
                                // 24.25 and the bar starts at 12.125. These are the fields, which
                                // sendAsMultipart reads.
                                progress = 97.0F / sortedCapturedImages.size();
                                selectSendPelledexTypeDialog.dismiss();
                                dialogprogress = new Dialog(PreviewViewPager.this);
                                showProgress(dialogprogress);
                                CircleProgressView mCircleProgressView = (CircleProgressView) dialogprogress.findViewById(R.id.circle_progress_view);
                                mCircleProgressView.setProgress(progress / 2);
                                finalProgress = progress / 2;
                                uploadedCount = 0;
                                sendAsMultipart(sortedCapturedImages, mCircleProgressView);
                            } else {
                                List<List<Integer>> capturedImagesSortedList = sortE365ImageIndicesAccordingToUploadJson();
                                mRecievedPDFCount = 0;
                                // Locals are used here instead of the fields. finalProgress is a
                                // one-element array so the nested callbacks can add to it, because
                                // captured locals must be effectively final.
                                float progress = 97.0F / capturedImagesSortedList.size();
                                selectSendPelledexTypeDialog.dismiss();
                                dialogprogress = new Dialog(PreviewViewPager.this);
                                showProgress(dialogprogress);
                                CircleProgressView mCircleProgressView = (CircleProgressView) dialogprogress.findViewById(R.id.circle_progress_view);
                                mCircleProgressView.setProgress(progress / 2);
                                float[] finalProgress = new float[1];
                                // After three seconds the bar moves to one full share.
                                // finalProgress[0] starts at 0, so the first finished upload also
                                // shows one share.
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        mCircleProgressView.setProgress(progress);
                                    }
                                }, 3000);

                                // The steps must run in this order: the TIFFs are generated,
                                // uploaded to blob storage, and turned into PDFs from the returned
                                // blob names. Only then is each PDF read and uploaded.
                                addedPageCount = 0;
                                mUploadedBlobNames.clear();
                                generateTiffFilesForUpload(new TiffGenerateListener() {
                                    @Override
                                    public void onTiffGenerated() {

                                        uploadTiffToBlob(new TiffUploadedToBlobListener() {
                                            @Override
                                            public void onAllTiffUploadedToBlob(String blobNames, String fileNames, List<String> blobNamesList) {
                                                createPDFs(capturedImagesSortedList, blobNamesList, new CreatePDFsListener() {
                                                    @Override
                                                    public void onPDFsCreated() {
                                                        int[] uploadedPDFCount = {0};
                                                        for (int i = 0; i < capturedImagesSortedList.size(); i++) {
                                                            // PDF i belongs to group i of
                                                            // capturedImagesSortedList, so this name and the
                                                            // group order must stay in step.
                                                            String currPDFFileName = "E365Capture" + i + ".pdf";
                                                            byte[] data = convertPDFToByteArrays(currPDFFileName);
                                                            String documentName = "PelledexCapture" + UUID.randomUUID().toString() + ".pdf";
                                                            // The first image of each group supplies the whole
                                                            // document's metadata. Its uploadJson is changed in
                                                            // place by adding documentName.
                                                            JSONObject uploadJson = captureOriginalImagePathsList.get(capturedImagesSortedList.get(i).get(0)).uploadJson;
                                                            try {
                                                                uploadJson.put("documentName", documentName);
                                                            } catch (JSONException e) {
                                                                e.printStackTrace();
                                                            }
                                                            String idempotent_id = "E365Android-" + System.currentTimeMillis();

                                                            VolleyCalls.uploadDocumentMultipart(getApplicationContext(), accessToken, sendDirectlyToPelledexURL, uploadJson, idempotent_id, data, documentName, new OnDirectUploadToPelledexResponse() {
                                                                @Override
                                                                public void onDirectUploadToPelledexResponseRecieve() {
                                                                    // All PDF uploads are started together, so
                                                                    // completion is counted rather than assumed from
                                                                    // order. The done layout appears only when the count
                                                                    // reaches the number of groups, and the dialog
                                                                    // closes one second later.
                                                                    uploadedPDFCount[0]++;
                                                                    finalProgress[0] = finalProgress[0] + progress;
                                                                    mCircleProgressView.setProgress(finalProgress[0]);
                                                                    if (uploadedPDFCount[0] == capturedImagesSortedList.size()) {
                                                                        dialogprogress.setContentView(R.layout.done);
                                                                        Timer t = new Timer();
                                                                        t.schedule(new TimerTask() {
                                                                            @Override
                                                                            public void run() {
                                                                                dialogprogress.dismiss();
                                                                                t.cancel();
                                                                            }
                                                                        }, 1000);
                                                                    }
                                                                }

                                                                @Override
                                                                public void onErrorResponseRecieve() {
                                                                    // A single failed upload closes the progress dialog.
                                                                    // Nothing here cancels the other uploads, and their
                                                                    // callbacks still run.
                                                                    dialogprogress.dismiss();
                                                                }
                                                            });
                                                        }
                                                    }
                                                });
                                            }
                                        });
                                    }
                                });
                            }
                        } else {
                            //Send to Pelledex library without creating a pdf.
                            float progress = 100.0F / captureOriginalImagePathsList.size();
                            selectSendPelledexTypeDialog.dismiss();
                            dialogprogress = new Dialog(PreviewViewPager.this);
                            showProgress(dialogprogress);
                            CircleProgressView mCircleProgressView = (CircleProgressView) dialogprogress.findViewById(R.id.circle_progress_view);
                            mCircleProgressView.setProgress(progress / 2);
                            finalProgress = progress / 2;
                            if (filterMode != 0) {
                                uploadedCount = 0;
                                // The local progress shadows the field, and
                                // sendImagesToPelledexLibrary reads the field, so it is copied
                                // across here.
                                PreviewViewPager.this.progress = progress;
                                sendImagesToPelledexLibrary(mCircleProgressView);

                            } else {
                                uploadedCount = 0;
                                generateTiffFilesForUpload(new TiffGenerateListener() {
                                    @Override
                                    public void onTiffGenerated() {
                                        // Every TIFF upload is started in this loop without
                                        // waiting. File i is AndroidTiff<i>.tiff under TiffFinal
                                        // in the files directory and pairs with image i's
                                        // uploadJson.
                                        for (int i = 0; i < captureOriginalImagePathsList.size(); i++) {
                                            String documentName = "PelledexCapture" + UUID.randomUUID().toString() + ".tiff";
                                            JSONObject uploadJson = captureOriginalImagePathsList.get(i).uploadJson;
                                            try {
                                                uploadJson.put("documentName", documentName);
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }
                                            String currTiffFileName = "AndroidTiff" + i + ".tiff";
                                            String currTiffFilePath = getFilesDir().getAbsolutePath().toString() + "/TiffFinal/"+currTiffFileName;
                                            File currTiffFile = new File(currTiffFilePath);
                                            // The buffer is sized from the file length. If the
                                            // file is missing, the length is 0 and the open error
                                            // is only logged, so an empty body is uploaded.
                                            byte[] data = new byte[(int)currTiffFile.length()];
                                            try {
                                                FileInputStream fileInputStream = new FileInputStream(currTiffFile);
                                                fileInputStream.read(data);
                                                fileInputStream.close();
                                            } catch (IOException e) {
                                                e.printStackTrace();
                                            }

                                            String idempotent_id = "E365Android-" + System.currentTimeMillis();
                                            VolleyCalls.uploadDocumentMultipart(getApplicationContext(), accessToken, sendDirectlyToPelledexURL, uploadJson, idempotent_id, data, documentName, new OnDirectUploadToPelledexResponse() {

                                                @Override
                                                public void onDirectUploadToPelledexResponseRecieve() {
                                                    finalProgress = finalProgress + progress;
                                                    Toast.makeText(getApplicationContext(), "Successfully uploaded tiff files to Pelledex library.", Toast.LENGTH_LONG).show();
                                                    uploadedCount++;
                                                    mCircleProgressView.setProgress(finalProgress);
                                                    // uploadedCount is reset to 0 before this loop, so
                                                    // the done layout appears once every image's
                                                    // response has arrived.
                                                    if (uploadedCount == captureOriginalImagePathsList.size()) {
                                                        dialogprogress.setContentView(R.layout.done);
                                                        Timer t = new Timer();
                                                        t.schedule(new TimerTask() {
                                                            @Override
                                                            public void run() {
                                                                dialogprogress.dismiss();
                                                                t.cancel();
                                                            }
                                                        }, 1000);
                                                    }
                                                }

                                                @Override
                                                public void onErrorResponseRecieve() {
                                                    dialogprogress.dismiss();
                                                }
                                            });
                                        }
                                    }
                                });
                            }
                        }
                    } else {
                        Toast.makeText(getApplicationContext(), "Cannot upload to an Pelledex library without tags.", Toast.LENGTH_LONG).show();
                        prepareNoTagsAvailableToUpload();
                        noTagsAvailableDialog.show();
                        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
                        params.copyFrom(noTagsAvailableDialog.getWindow().getAttributes());
                        noTagsAvailableDialog.getWindow().setAttributes(params);
                        noTagsAvailableDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                        View ok = noTagsAvailableDialog.findViewById(R.id.okTextView);
                        ok.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v1) {
                                noTagsAvailableDialog.dismiss();
                            }
                        });
                    }
                } else {
                    Toast.makeText(getApplicationContext(), "Cannot upload to an Pelledex library without tags.", Toast.LENGTH_LONG).show();
                    prepareNoTagsAvailableToUpload();
                    noTagsAvailableDialog.show();
                    WindowManager.LayoutParams params = new WindowManager.LayoutParams();
                    params.copyFrom(noTagsAvailableDialog.getWindow().getAttributes());
                    noTagsAvailableDialog.getWindow().setAttributes(params);
                    noTagsAvailableDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                    View ok = noTagsAvailableDialog.findViewById(R.id.okTextView);
                    ok.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v1) {
                            noTagsAvailableDialog.dismiss();
                        }
                    });
                }
            }

        });
    }

    /**
     * Uploads the image at index uploadedCount as a JPEG. Each success sends the next image, so
     * requests run strictly one after another until all images are sent. Callers must set
     * uploadedCount, progress and finalProgress first.
     */
    public void sendImagesToPelledexLibrary(CircleProgressView mCircleProgressView) {
        String documentName = "PelledexCapture" + UUID.randomUUID().toString() + ".jpeg";
        JSONObject uploadJson = captureOriginalImagePathsList.get(uploadedCount).uploadJson;
        try {
            uploadJson.put("documentName", documentName);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Bitmap bitmap = BitmapFactory.decodeFile(captureOriginalImagePathsList.get(uploadedCount).getFinalImagePath().toString());
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        // The image is decoded and re-encoded at JPEG quality 50 (on a 0–100 scale) rather than
        // sent as stored.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 50, byteArrayOutputStream);
        byte[] byteArray = byteArrayOutputStream.toByteArray();
        String idempotent_id = "E365Android-" + System.currentTimeMillis();

        VolleyCalls.uploadDocumentMultipart(getApplicationContext(), accessToken, sendDirectlyToPelledexURL, uploadJson, idempotent_id, byteArray, documentName, new OnDirectUploadToPelledexResponse() {

            @Override
            public void onDirectUploadToPelledexResponseRecieve() {
                finalProgress = finalProgress + progress;
                // Incremented only after a success, so the next call reads the next image. If an
                // upload fails, the images after it are never sent.
                uploadedCount++;
                mCircleProgressView.setProgress(finalProgress);
                if (uploadedCount == captureOriginalImagePathsList.size()) {
                    dialogprogress.setContentView(R.layout.done);
                    Timer t = new Timer();
                    t.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            dialogprogress.dismiss();
                            t.cancel();
                        }
                    }, 1000);
                } else {
                    sendImagesToPelledexLibrary(mCircleProgressView);
                }
            }

            @Override
            public void onErrorResponseRecieve() {
                dialogprogress.dismiss();
            }
        });
    }

    /**
     * Uploads each remaining group of images as one PDF, starting at group uploadedCount. Each
     * success advances the circle by progress.
     */
    public void sendAsMultipart(final List<List<E365Image>> capturedImagesSortedList, final CircleProgressView mCircleProgressView) {
        // The PDF for group n is read from E365Capture<n>.pdf, so the PDF numbering must follow
        // the order of the groups list. A missing file yields an empty array rather than an
        // exception.
        byte[] pdfBytes = convertPDFToByteArrays("E365Capture"+uploadedCount+".pdf");
        String modifieddocName = "PelledexCapture"+UUID.randomUUID().toString()+".pdf";
        JSONObject uploadJson = capturedImagesSortedList.get(uploadedCount).get(0).uploadJson;

        try {
            // This writes into the JSONObject held by the group's first image, so the generated
            // name stays on that image after the upload.
            uploadJson.put("documentName",modifieddocName);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        final String multiPartId = "E365Android-" + System.currentTimeMillis();
        VolleyCalls.uploadDocumentMultipart(getApplicationContext(), accessToken, sendDirectlyToPelledexURL, uploadJson, multiPartId, pdfBytes, modifieddocName, new OnDirectUploadToPelledexResponse() {
            @Override
            public void onDirectUploadToPelledexResponseRecieve() {
                uploadedCount++;
                finalProgress = finalProgress + progress;
                mCircleProgressView.setProgress(finalProgress);
                // The chain ends only after every group has succeeded. The done layout is then
                // shown and the progress dialog is dismissed one second later.
                if (uploadedCount == capturedImagesSortedList.size()) {
                    dialogprogress.setContentView(R.layout.done);
                    final Timer t = new Timer();
                    t.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            dialogprogress.dismiss();
                            t.cancel();
                        }
                    }, 1000);
                } else {
                    // Uploads run one at a time. The next group starts only from this success
                    // callback, so uploadedCount always names the group in flight.
                    sendAsMultipart(capturedImagesSortedList, mCircleProgressView);
                }
            }

            @Override
            public void onErrorResponseRecieve() {
                // On failure the chain stops and uploadedCount stays on the failed group, so a
                // later call would start from that group.
                dialogprogress.dismiss();
            }
        });
    }

    /**
     * Groups the captured images by equal tags, keeping groups in order of first appearance. For
     * example, tags A, B, A, C give [[img0, img2], [img1], [img3]]. The captured list must not be
     * empty, and each group's first image must have non-null tags.
     */
    public List<List<E365Image>> sortE365ImagesAccordingToTags() {
        List<List<E365Image>> groups = new ArrayList<>();
        List<E365Image> firstList = new ArrayList<>();
        firstList.add(BitmapUtils.captureOriginalImagePathsList.get(0));
        groups.add(firstList);

        for (int i = 1; i < BitmapUtils.captureOriginalImagePathsList.size(); i++) {
            int position = 0;
            List<E365Image> missedE365Images = new ArrayList<>();
            for (List<E365Image> iteratedE365ImageList : groups) {
                position++;
                if (iteratedE365ImageList.get(0).tags.equals(BitmapUtils.captureOriginalImagePathsList.get(i).tags)) {
                    iteratedE365ImageList.add(BitmapUtils.captureOriginalImagePathsList.get(i));
                    break;
                } else if (position == groups.size()) {
                    // Only after the last group has been compared without a match does the image
                    // start a new group.
                    missedE365Images.add(BitmapUtils.captureOriginalImagePathsList.get(i));
                }
            }

            // The new group is added after the loop, so the groups list is not changed while it is
            // being iterated.
            if (missedE365Images != null && missedE365Images.size() > 0) {
                groups.add(missedE365Images);
            }
        }
        return groups;
    }

    /**
     * Groups like sortE365ImagesAccordingToTags, but images belong together when
     * JSONUtils.areEqual reports their uploadJson as equal.
     */
    public List<List<E365Image>> sortE365ImagesAccordingToUploadJson() {
        List<List<E365Image>> groups = new ArrayList<>();
        List<E365Image> firstList = new ArrayList<>();
        firstList.add(BitmapUtils.captureOriginalImagePathsList.get(0));
        groups.add(firstList);

        for (int i = 1; i < BitmapUtils.captureOriginalImagePathsList.size(); i++) {
            int position = 0;
            List<E365Image> missedE365Images = new ArrayList<>();
            for (List<E365Image> iteratedE365ImageList : groups) {
                position++;
                try {
                    if (JSONUtils.areEqual(iteratedE365ImageList.get(0).uploadJson, BitmapUtils.captureOriginalImagePathsList.get(i).uploadJson)) {
                        iteratedE365ImageList.add(BitmapUtils.captureOriginalImagePathsList.get(i));
                        break;
                    } else if (position == groups.size()) {
                        missedE365Images.add(BitmapUtils.captureOriginalImagePathsList.get(i));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            if (missedE365Images != null && missedE365Images.size() > 0) {
                groups.add(missedE365Images);
            }
        }
        return groups;
    }


    /**
     * Groups like sortE365ImagesAccordingToTags, applied to the given list; an empty list gives no
     * groups.
     */
    public List<List<E365Image>> sortImagesAccordingToTags(List<E365Image> e365ImageList) {
        List<List<E365Image>> groups = new ArrayList<>();
        if (e365ImageList.isEmpty()) {
            return groups;
        }
        List<E365Image> firstList = new ArrayList<>();
        firstList.add(e365ImageList.get(0));
        groups.add(firstList);

        for (int i = 1; i < e365ImageList.size(); i++) {
            int position = 0;
            List<E365Image> missedE365Images = new ArrayList<>();
            for (List<E365Image> iteratedE365ImageList : groups) {
                position++;
                if (iteratedE365ImageList.get(0).tags.equals(e365ImageList.get(i).tags)) {
                    iteratedE365ImageList.add(e365ImageList.get(i));
                    break;
                } else if (position == groups.size()) {
                    missedE365Images.add(e365ImageList.get(i));
                }
            }

            if (missedE365Images.size() > 0) {
                groups.add(missedE365Images);
            }
        }
        return groups;
    }

    /**
     * Returns positions in the captured list instead of images. For example, tags A, B, A, C give
     * [[0, 2], [1], [3]].
     */
    public List<List<Integer>> sortE365ImageIndicesAccordingToTags() {
        List<List<Integer>> groups = new ArrayList<>();
        List<Integer> rootList = new ArrayList<>();
        rootList.add(0);
        groups.add(rootList);

        for (int i = 1; i < BitmapUtils.captureOriginalImagePathsList.size(); i++) {
            List<Integer> missedE365Images = null;
            for (List<Integer> iteratedE365ImageList : groups) {
                if (BitmapUtils.captureOriginalImagePathsList.get(iteratedE365ImageList.get(0)).tags.equals(BitmapUtils.captureOriginalImagePathsList.get(i).tags)) {
                    iteratedE365ImageList.add(i);
                    missedE365Images = null;
                    break;
                } else {
                    // A non-null value after the loop means the image matched no group. A match
                    // resets it to null before breaking.
                    missedE365Images = new ArrayList<>();
                    missedE365Images.add(i);
                }
            }

            if (missedE365Images != null) {
                groups.add(missedE365Images);
            }
        }
        return groups;
    }

    public List<List<Integer>> sortE365ImageIndicesAccordingToUploadJson() {
        List<List<Integer>> groups = new ArrayList<>();
        List<Integer> rootList = new ArrayList<>();
        rootList.add(0);
        groups.add(rootList);

        for (int i = 1; i < BitmapUtils.captureOriginalImagePathsList.size(); i++) {
            List<Integer> missedE365Images = null;
            for (List<Integer> iteratedE365ImageList : groups) {
                JSONObject originalJson = BitmapUtils.captureOriginalImagePathsList.get(iteratedE365ImageList.get(0)).uploadJson;
                JSONObject newJson = BitmapUtils.captureOriginalImagePathsList.get(i).uploadJson;
                try {
                    if (JSONUtils.areEqual(originalJson, newJson)) {
                        iteratedE365ImageList.add(i);
                        missedE365Images = null;
                        break;
                    } else {
                        missedE365Images = new ArrayList<>();
                        missedE365Images.add(i);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            if (missedE365Images != null) {
                groups.add(missedE365Images);
            }
        }
        return groups;
    }

    /**
     * Same as sortE365ImageIndicesAccordingToTags, with positions into the given list; an empty
     * list gives no groups.
     */
    public List<List<Integer>> sortE365ImageIndicesAccordingToTagsFromList(List<E365Image> capturedE365Images) {
        List<List<Integer>> groups = new ArrayList<>();
        if (capturedE365Images.isEmpty()) {
            return groups;
        }
        List<Integer> rootList = new ArrayList<>();
        rootList.add(0);
        groups.add(rootList);

        for (int i = 1; i < capturedE365Images.size(); i++) {
            List<Integer> missedE365Images = null;
            for (List<Integer> iteratedE365ImageList : groups) {
                if (capturedE365Images.get(iteratedE365ImageList.get(0)).tags.equals(capturedE365Images.get(i).tags)) {
                    iteratedE365ImageList.add(i);
                    missedE365Images = null;
                    break;
                } else {
                    missedE365Images = new ArrayList<>();
                    missedE365Images.add(i);
                }
            }

            if (missedE365Images != null) {
                groups.add(missedE365Images);
            }
        }
        return groups;
    }

    public List<Integer> getIndicesFromList(List<E365Image> list) {
        List<Integer> indices = new ArrayList<>();
        for (E365Image e365Image : list) {
            // indexOf compares with equals. An image not in the captured list gives -1, and equal
            // images all give the first matching position.
            indices.add(BitmapUtils.captureOriginalImagePathsList.indexOf(e365Image));
        }
        return indices;
    }

    @Override
    public void onGetUserComplete(boolean isUserExist) {
        statusUserExist = isUserExist;
        if (statusUserExist) {
            // An unset email gives an empty string, so the query is still sent with an empty email
            // parameter.
            emailAdress = getApplicationContext().getSharedPreferences(getString(R.string.pref_file_name),
                    Context.MODE_PRIVATE).getString(getString(R.string.email_address), "");
            String url = userAvailabilityURL + "?email=" + Uri.encode(emailAdress);
            VolleyCalls.isUserAvailable(getApplicationContext(), url, onGetUserAvailabilityListner);
        } else {
            dialog.findViewById(R.id.outlookNextImageView).setVisibility(View.VISIBLE);
            dialog.findViewById(R.id.spingif).setVisibility(View.INVISIBLE);
            ((ImageView) dialog.findViewById(R.id.outlookNextImageView)).setImageResource(R.drawable.offline15);
        }
    }

    @Override
    public void onUserAvailable(boolean isUserAvailable) {
        // This field is static, so the last result is visible to every instance.
        availabilityStatus = isUserAvailable;
        if (isUserAvailable) {
            dialog.findViewById(R.id.outlookNextImageView).setVisibility(View.VISIBLE);
            dialog.findViewById(R.id.spingif).setVisibility(View.INVISIBLE);
            ((ImageView) dialog.findViewById(R.id.outlookNextImageView)).setImageResource(R.drawable.online15);
            if (isDirectOutlookUpload) {
                mUploadedPageCount = 0;
                mUploadedBlobNames.clear();
                VolleyCalls.sendNotificationUpdate(PreviewViewPager.this, notificationUpdate, emailAdress, getString(R.string.Attaching));
                dialogprogress = new Dialog(PreviewViewPager.this);
                showProgress(dialogprogress);
                // The circle starts at a value from 10 to 29.
                randstart = new Random().nextInt(20) + 10;
                CircleProgressView mCircleProgressView = (CircleProgressView) dialogprogress.findViewById(R.id.circle_progress_view);
                mCircleProgressView.setProgress(randstart);
                mUploadedPageCount = 0;
                attachToOutlookPlugin();
                // accessToken must not be null here, and an empty token skips the workspace
                // upload. When the token is non-empty, pelledexUpdateState must not be null.
                if (!accessToken.equals("")) {
                    if (pelledexUpdateState.equals("auto")) {
                        mUploadedBlobNames.clear();
                        uploadToMyWorkspace(accessToken);
                    } else if (pelledexUpdateState.equals("ask")) {
                        // In "ask" mode only the buttons are wired here. The dialog itself is
                        // shown from animation when it ends with "No" and "ask".
                        dialogAskUploadToPelledex.findViewById(R.id.saveTextView).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dialogAskUploadToPelledex.dismiss();
                                dialogprogress = new Dialog(PreviewViewPager.this);
                                showProgress(dialogprogress);
                                CircleProgressView mCircleProgressView = (CircleProgressView) dialogprogress.findViewById(R.id.circle_progress_view);
                                animationPelledex(mCircleProgressView);
                                mCircleProgressView.setProgress(25);
                                mUploadedBlobNames.clear();
                                mUploadedPageCount = 0;
                                uploadToMyWorkspace(accessToken);
                            }
                        });

                        dialogAskUploadToPelledex.findViewById(R.id.cancelTextView).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dialogAskUploadToPelledex.dismiss();
                            }
                        });
                    }
                }
            }
            // The flag is cleared after every available response, so a later response does not
            // repeat the direct upload unless the flag is set again.
            isDirectOutlookUpload = false;
        } else {
            dialog.findViewById(R.id.outlookNextImageView).setVisibility(View.VISIBLE);
            dialog.findViewById(R.id.spingif).setVisibility(View.INVISIBLE);
            ((ImageView) dialog.findViewById(R.id.outlookNextImageView)).setImageResource(R.drawable.offline15);
        }
    }

    /**
     * Makes dialog1 the current progress dialog and dims both it and the static dialog, which must
     * already exist.
     */
    public void showProgress(Dialog dialog1) {
        dialogprogress = dialog1;
        dialogprogress.setContentView(R.layout.progressbar);
        dialogprogress.show();
        dialogprogress.setCanceledOnTouchOutside(false);
        WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
        lp.dimAmount = 0.5f;
        dialog.getWindow().setAttributes(lp);
        WindowManager.LayoutParams lp1 = dialogprogress.getWindow().getAttributes();
        lp1.dimAmount = 0.5f;
        dialogprogress.getWindow().setAttributes(lp1);
        dialogprogress.getWindow().setBackgroundDrawableResource(R.color.trans);
    }

    public void animation(final CircleProgressView mCircleProgressView, final String clickedOnPelledex, final String state) {
        // The target is 70 to 98 and never 100. The done layout replaces the circle when the 12
        // second animation ends.
        final float random = new Random().nextInt(29) + 70;
        mCircleProgressView.setTextEnabled(true);
        mCircleProgressView.setInterpolator(new AccelerateDecelerateInterpolator());
        mCircleProgressView.setStartAngle(270);
        mCircleProgressView.setProgressWithAnimation(random, 12000);
        mCircleProgressView.addAnimationListener(new ProgressAnimationListener() {
            @Override
            public void onValueChanged(float value) {

            }

            @Override
            public void onAnimationEnd() {
                dialogprogress.setContentView(R.layout.done);

                final Timer t = new Timer();
                t.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        dialogprogress.dismiss();
                        t.cancel();
                    }
                }, 1000);
                // The ask dialog is offered only with a non-empty token, clickedOnPelledex "No" and
                // state "ask". These comparisons are case-sensitive.
                if (!accessToken.equals("")) {
                    if (clickedOnPelledex.equals("No") && state.equals("ask")) {
                        TextView textView = (TextView) dialogAskUploadToPelledex.findViewById(R.id.textView11);
                        TextView cancelText = (TextView) dialogAskUploadToPelledex.findViewById(R.id.cancelTextView);
                        TextView saveText = (TextView) dialogAskUploadToPelledex.findViewById(R.id.saveTextView);
                        Typeface my_font = Typeface.createFromAsset(getAssets(), "FiraSans-Book.otf");
                        textView.setTypeface(my_font);
                        cancelText.setTypeface(my_font);
                        saveText.setTypeface(my_font);
                        dialogAskUploadToPelledex.show();
                        dialogAskUploadToPelledex.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                        dialogAskUploadToPelledex.setCanceledOnTouchOutside(false);
                    }
                }
            }
        });
    }

    public void animationPelledex(final CircleProgressView mCircleProgressView) {
        // The target is 85 to 98. filterMode 0 doubles the animation to 20 seconds.
        final float random = new Random().nextInt(14) + 85;
        mCircleProgressView.setTextEnabled(true);
        mCircleProgressView.setInterpolator(new AccelerateDecelerateInterpolator());
        mCircleProgressView.setStartAngle(270);
        if (filterMode == 0) {
            mCircleProgressView.setProgressWithAnimation(random, 20000);
        } else {
            mCircleProgressView.setProgressWithAnimation(random, 10000);
        }
        mCircleProgressView.addAnimationListener(new ProgressAnimationListener() {
            @Override
            public void onValueChanged(float value) {

            }

            @Override
            public void onAnimationEnd() {
                dialogprogress.setContentView(R.layout.done);

                final Timer t = new Timer();
                t.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        dialogprogress.dismiss();
                        t.cancel();
                    }
                }, 1000);

            }
        });
    }

    /**
     * Reads the fixed E365Capture.pdf into memory. A missing file gives an empty array because the
     * exception is caught.
     */
    private byte[] convertPDFToByteArray() {
        String path = getFilesDir().toString() + "/Pelledex365/" + "E365Capture.pdf";
        File file = new File(path);
        byte[] b = new byte[(int) file.length()];
        try {
            FileInputStream fileInputStream = new FileInputStream(file);
            fileInputStream.read(b);
            fileInputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return b;
    }

    /**
     * Same as convertPDFToByteArray, for any file name under the Pelledex365 folder.
     */
    private byte[] convertPDFToByteArrays(String fileName) {
        String path = getFilesDir().toString() + "/Pelledex365/" + fileName;
        File file = new File(path);
        byte[] b = new byte[(int) file.length()];
        try {
            FileInputStream fileInputStream = new FileInputStream(file);
            fileInputStream.read(b);
            fileInputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return b;
    }

    public byte[] convertImageToByteArray(int drawableImageId) {
        Bitmap bm = BitmapFactory.decodeResource(getResources(), drawableImageId);

        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // PNG is lossless, so the quality value 90 has no effect.
        bm.compress(Bitmap.CompressFormat.PNG, 90, stream);
        byte[] byteArray = stream.toByteArray();
        return byteArray;
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode,
                                    final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // Only request code 1 with RESULT_OK redraws a page. Other results are ignored apart
            // from the super call.
            case CROP_IMAGE_REQUEST_CODE:
                if (resultCode == RESULT_OK) {
                    // Requests a collection before a full page bitmap is decoded.
                    System.gc();
                    Runtime.getRuntime().gc();
                    mCustomPagerAdapter.notifyDataSetChanged();
                    // The "page" extra is the page index as text and also the view's tag, so
                    // parseInt fails on anything else.
                    String page = data.getStringExtra("page");
                    ImageView imageView = (ImageView) mViewPager.findViewWithTag("" + page);
                    // The bitmap is rotated by its EXIF angle below, so the view's own rotation is
                    // reset to avoid turning the page twice.
                    imageView.setRotation(0);
                    ColourFormat colourFormat = BitmapUtils.captureOriginalImagePathsList.get(Integer.parseInt("" + page)).getColourFormat();
                    Bitmap bitmap = BitmapUtils.decodeSampledBitmapFile(BitmapUtils.captureOriginalImagePathsList.get(Integer.parseInt("" + page)).getFinalImagePath());
                    OpencvUtil opencvUtil = new OpencvUtil();
                    Matrix m = new Matrix();
                    int imageRotationDegrees = BitmapUtils.getExifRotation(BitmapUtils.captureOriginalImagePathsList.get(Integer.parseInt("" + imageView.getTag())).getFinalImagePath());
                    imageRotationDegrees = BitmapUtils.angleOfExifRotatoin(imageRotationDegrees);
                    m.postRotate(imageRotationDegrees);
                    Bitmap rotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, true);
                    int width = rotatedBitmap.getWidth();
                    int height = rotatedBitmap.getHeight();
                    // BnW and GRAYSCALE pages get their filtered preview. Any other format shows
                    // the rotated bitmap as it is.
                    if (colourFormat == ColourFormat.BnW) {
                        imageView.setImageBitmap(opencvUtil.applyCompressionAndGetPreview(rotatedBitmap));
                    } else if (colourFormat == ColourFormat.GRAYSCALE) {
                        imageView.setImageBitmap(opencvUtil.getGrayBitmap(rotatedBitmap));
                    } else {
                        imageView.setImageBitmap(rotatedBitmap);
                    }
                }
        }
    }

    public void attachToOutlookPlugin() {
        // Any docType other than "PDF" uploads a single page image, picked by mUploadedPageCount,
        // instead of one combined PDF.
        if(docType.equals("PDF")){
            if(filterMode != 0) {
                CreatePDF.createPdfFile(getApplicationContext());
                byte[] b = convertPDFToByteArray();
                // The UUID without hyphens gives 32 hex characters, so the name is "Android365"
                // followed by those 32 characters and ".pdf".
                String fileName = "Android365" + UUID.randomUUID().toString().replace("-", "") + ".pdf";
                new BlobUploadAsyncTask(b, mBlobUploadListener).execute(fileName);
            }
            else {
                // Reset before each TIFF-to-PDF run. The single-image TIFF branch below does not
                // reset it.
                addedPageCount = 0;
                generateTiffFilesForUpload(new TiffGenerateListener() {
                    @Override
                    public void onTiffGenerated() {
                        createPDFFromTiff(new PDFFromTiffCreatedListener() {
                            @Override
                            public void onPDFFromTiffCreated() {
                                byte[] b = convertPDFToByteArray();
                                String fileName = "Android365" + UUID.randomUUID().toString().replace("-", "") + ".pdf";
                                new BlobUploadAsyncTask(b, mBlobUploadListener).execute(fileName);
                            }
                        });
                    }
                });
            }
        }else {
            if(filterMode == 0) {
                generateTiffFilesForUpload(new TiffGenerateListener() {
                    @Override
                    public void onTiffGenerated() {
                        Random rand = new Random();
                        int percent = rand.nextInt(21);
                        CircleProgressView c = (CircleProgressView) dialogprogress.findViewById(R.id.circle_progress_view);
                        // This name must match the file written under TiffFinal for the current
                        // page index, or the length is 0 and an empty array is uploaded.
                        String filename = "AndroidTiff" + mUploadedPageCount+".tiff";
                        String imagePath = getApplicationContext().getFilesDir().getAbsolutePath().toString()+"/TiffFinal/" + filename;
                        File imageFile = new File(imagePath);
                        // The buffer is sized from File.length(), cast to int. If the read throws,
                        // the zero-filled buffer is still uploaded.
                        byte imagebarr[] = new byte[(int) imageFile.length()];
                        try {
                            FileInputStream fis = new FileInputStream(imageFile);
                            fis.read(imagebarr);
                            fis.close();


                        } catch (IOException ioe) {
                            ioe.printStackTrace();


                        }
                        String filenameEmail = "Android365" + UUID.randomUUID().toString().replace("-", "") + ".tiff";
                        new BlobUploadAsyncTask(imagebarr, mAttachToOutlookPluginJepgBlobUploadListener).execute(filenameEmail);
                    }
                });
            }
            else {


                Bitmap bmp = BitmapFactory.decodeFile(BitmapUtils.captureOriginalImagePathsList.get(mUploadedPageCount).getFinalImagePath().toString());
                // This local shadows the rotatedAngle field. Only a positive angle rotates the
                // bitmap; 0 or a negative value leaves it as decoded.
                int rotatedAngle = BitmapUtils.captureOriginalImagePathsList.get(mUploadedPageCount).getRotatedAngle();
                Log.e("rotated angle",rotatedAngle+"");
                if(rotatedAngle > 0)
                bmp = BitmapUtils.RotateBitmap(bmp,rotatedAngle);

                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                // JPEG quality 50 trades image detail for smaller upload size.
                bmp.compress(Bitmap.CompressFormat.JPEG, 50, bos);
                byte[] b = bos.toByteArray();

                String filename =   "Android365" + UUID.randomUUID().toString().replace("-","") + ".jpg";
                new BlobUploadAsyncTask(b, mAttachToOutlookPluginJepgBlobUploadListener).execute(filename);
            }
        }
    }

    private void uploadToMyWorkspace(final String pAccessToken) {
        if(docType.equals("PDF")) {
            if (filterMode != 0) {
                CreatePDF.createPdfFile(getApplicationContext());
                byte[] fileBytes = convertPDFToByteArray();
                // The name has no extension; the "PDF" type is passed separately.
                String fileName = getString(R.string.captureFileName) + UUID.randomUUID().toString().replace("-", "");
                VolleyCalls.uploadToMyWorkspace(getApplicationContext(), uploadToWorkspaceURL, fileBytes, pAccessToken,fileName, "PDF", new PelledexUploadListener() {
                    @Override
                    public void onPelledexUploadCompleted() {
                        VolleyCalls.printLog(getApplicationContext(), PreviewViewPager.logsUrl, createJson("MOBILE_APP_ANDROID_UPLOAD_TO_MYWORKSPACE"));
                        Analytics.trackEvent("MOBILE_APP_ANDROID_UPLOAD_TO_MYWORKSPACE", createHashMap());

                    }
                });
            } else {
                addedPageCount = 0;
                generateTiffFilesForUpload(new TiffGenerateListener() {
                    @Override
                    public void onTiffGenerated() {
                        createPDFFromTiff(new PDFFromTiffCreatedListener() {
                            @Override
                            public void onPDFFromTiffCreated() {
                                byte[] fileBytes = convertPDFToByteArray();
                                String fileName = getString(R.string.captureFileName) + UUID.randomUUID().toString().replace("-", "");
                                VolleyCalls.uploadToMyWorkspace(getApplicationContext(), uploadToWorkspaceURL, fileBytes, pAccessToken, fileName, "PDF", new PelledexUploadListener() {
                                    @Override
                                    public void onPelledexUploadCompleted() {
                                        VolleyCalls.printLog(getApplicationContext(), PreviewViewPager.logsUrl, createJson("MOBILE_APP_ANDROID_UPLOAD_TO_MYWORKSPACE"));
                                        Analytics.trackEvent("MOBILE_APP_ANDROID_UPLOAD_TO_MYWORKSPACE", createHashMap());

                                    }
                                });
                            }
                        });
                    }
                });
            }
        }else{
            if(filterMode == 0) {
                // Each recursive call for the next page runs TIFF generation again before that
                // page is read.
                generateTiffFilesForUpload(new TiffGenerateListener() {
                                               @Override
                                               public void onTiffGenerated() {

                                                // Unlike the Outlook path, this name has no
                                                // extension and also serves as the uploaded file
                                                // name.
                                                String filename = getString(R.string.captureFileName) + mUploadedPageCount;

                                                String imagePath = getFilesDir().getAbsolutePath().toString()+"/TiffFinal/AndroidTiff" + mUploadedPageCount + ".tiff";
                                                File imageFile = new File(imagePath);
                                                byte imagebarr[] = new byte[(int) imageFile.length()];
                                                try {
                                                    FileInputStream fis = new FileInputStream(imageFile);
                                                    fis.read(imagebarr);
                                                    fis.close();


                                                } catch (IOException ioe) {
                                                    ioe.printStackTrace();
                                                    return;

                                                }
                                        VolleyCalls.uploadToMyWorkspace(getApplicationContext(), uploadToWorkspaceURL, imagebarr, pAccessToken,filename, "tiff", new PelledexUploadListener() {
                                            @Override
                                            public void onPelledexUploadCompleted() {

                                                // Pages upload one at a time. Each completion
                                                // advances the index and re-enters this method until
                                                // the index reaches the adapter's page count. With a
                                                // single page there is no further call.
                                                mUploadedPageCount++;
                                                if (mUploadedPageCount < mViewPager.getAdapter().getCount())
                                                    uploadToMyWorkspace(pAccessToken);
                                                // Logging and analytics fire once per page, after
                                                // the next page's upload has already been started.
                                                VolleyCalls.printLog(getApplicationContext(), PreviewViewPager.logsUrl, createJson("MOBILE_APP_ANDROID_UPLOAD_TO_MYWORKSPACE"));
                                                Analytics.trackEvent("MOBILE_APP_ANDROID_UPLOAD_TO_MYWORKSPACE", createHashMap());

                                            }
                                        });

                                               }
                                           });
            }else {


                // The page index must be within captureOriginalImagePathsList, or get() throws.
                Bitmap bmp = BitmapFactory.decodeFile(BitmapUtils.captureOriginalImagePathsList.get(mUploadedPageCount).getFinalImagePath().toString());
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                bmp.compress(Bitmap.CompressFormat.JPEG, 50, bos);
                byte[] b = bos.toByteArray();

                // The page index is appended to the name so that each page uploaded by the
                // recursion gets a distinct name.
                VolleyCalls.uploadToMyWorkspace(getApplicationContext(), uploadToWorkspaceURL, b, pAccessToken, getString(R.string.captureFileName) + mUploadedPageCount, "jpeg", new PelledexUploadListener() {
                    @Override
                    public void onPelledexUploadCompleted() {

                        mUploadedPageCount++;
                        if (mUploadedPageCount < mViewPager.getAdapter().getCount())
                            uploadToMyWorkspace(pAccessToken);
                        VolleyCalls.printLog(getApplicationContext(), PreviewViewPager.logsUrl, createJson("MOBILE_APP_ANDROID_UPLOAD_TO_MYWORKSPACE"));
                        Analytics.trackEvent("MOBILE_APP_ANDROID_UPLOAD_TO_MYWORKSPACE", createHashMap());

                    }
                });
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // When the app goes to the background, the user is prompted to open the add-in. Otherwise
        // the status depends on whether any pages are captured.
        if(Utils.isApplicationSentToBackground(getApplicationContext())){
            String email_id = getSharedPreferences(getString(R.string.pref_file_name),MODE_PRIVATE).getString(getString(R.string.email_address),"");
            // An empty stored email address means no notification is sent.
            if(!email_id.equals(""))
            VolleyCalls.sendNotificationUpdate(PreviewViewPager.this,notificationUpdate,email_id,getString(R.string.Open_Your_Addin));
        }
        else {
            String email_id = getSharedPreferences(getString(R.string.pref_file_name),MODE_PRIVATE).getString(getString(R.string.email_address),"");
            if(!email_id.equals("")) {
                if(BitmapUtils.captureOriginalImagePathsList.size() > 0){
                    VolleyCalls.sendNotificationUpdate(PreviewViewPager.this, notificationUpdate, email_id, getString(R.string.Getting_Things_Done));
                }else{
                    VolleyCalls.sendNotificationUpdate(PreviewViewPager.this, notificationUpdate, email_id, getString(R.string.Ready_To_Capture));
                }
            }
        }
    }

    /**
     * Builds and shows the actions dialog, fills the shared page list and page counters, starts
     * the user-exists check, adds one row per third-party app marked for actions, and wires every
     * action row. It creates Dialogs, Handlers and views directly, so it must run on the UI
     * thread. BitmapUtils.captureOriginalImagePathsList must be non-null, because its size() is
     * read without a check.
     */
    public void prepareSendDialog()
    {
        // The dialog field is static, so every instance of this activity shares one Dialog.
        // Calling this method again replaces the reference without dismissing the earlier dialog.
        dialog = new Dialog(this);
        dialog.setContentView(R.layout.actions);
        dialogCreated = true;

        TextView tvopenwith = (TextView) dialog.findViewById(R.id.openwithTextView);
        TextView tvemail = (TextView) dialog.findViewById(R.id.emailTextView);
        TextView tvoutlook = (TextView) dialog.findViewById(R.id.OutlookTextView);
        TextView tvuploadtoenadoc = (TextView) dialog.findViewById(R.id.uploadToPelledexTextView);
        TextView tvactions = (TextView) dialog.findViewById(R.id.actionsTextView);
        TextView tvimgimages = (TextView) dialog.findViewById(R.id.imageTextView);
        TextView tvpdfpdfs = (TextView) dialog.findViewById(R.id.pdfTextView);

        // createFromAsset throws a RuntimeException if the named font is not among the APK assets.
        // Renaming either file breaks the whole dialog.
        Typeface type = Typeface.createFromAsset(getAssets(), "VarelaRound-Regular.ttf");
        Typeface type1 = Typeface.createFromAsset(getAssets(), "FiraSans-Book.otf");
        tvopenwith.setTypeface(type1);
        tvemail.setTypeface(type1);
        tvoutlook.setTypeface(type1);
        tvuploadtoenadoc.setTypeface(type1);
        tvactions.setTypeface(type);
        tvimgimages.setTypeface(type1);
        tvpdfpdfs.setTypeface(type1);

        // Sizes are in scaled pixels, so they follow the user's font-size setting.
        tvimgimages.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        tvpdfpdfs.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);

        // The dialog is shown before the listeners below are attached. The rest of this method
        // runs on the UI thread, so no touch is delivered until every listener is in place.
        dialog.show();

            // After this, finalImagePathsList is the same list object as
            // BitmapUtils.captureOriginalImagePathsList, not a copy, so a change made through
            // either name shows through the other. Nulling it first only drops the old reference,
            // and gc() is a hint the runtime may ignore.
            finalImagePathsList = null;
            Runtime.getRuntime().gc();
            finalImagePathsList = BitmapUtils.captureOriginalImagePathsList;
            // Taken when the dialog is built. Pages added or removed afterwards do not change
            // totalpageCount.
            totalpageCount = finalImagePathsList.size();
            for (int addPages = 0; addPages < finalImagePathsList.size(); addPages++)
            {
                E365Image e365Image = finalImagePathsList.get(addPages);
                // Overwritten on each pass, so after the loop rotatedAngle holds the angle of the
                // last page. With an empty list it keeps its previous value.
                rotatedAngle = e365Image.getRotatedAngle();
                // capturedCount and browsedCount are not reset in this method, so they accumulate
                // across calls on the same instance. For example, 3 captured pages give
                // capturedCount 3 after the first build and 6 after a second.
                if (e365Image.checkIsCaptured())
                {
                    capturedCount++;
                } else
                    browsedCount++;
            }
        // Every build of the dialog starts with PDF selected. Afterwards only the PDF/Image toggle
        // at the end of this method changes docType.
        docType = "PDF";
        // Created here but shown only from the email handler when pelledexUpdateState is "ask". The
        // same Dialog instance is reused for each prompt.
        dialogAskUploadToPelledex = new Dialog(PreviewViewPager.this);
        dialogAskUploadToPelledex.setContentView(R.layout.dialog2);
        SharedPreferences sharedpreferences = getApplicationContext().getSharedPreferences(getString(R.string.pref_file_name), Context.MODE_PRIVATE);
        // The default is an empty string. With no stored address the user-exists check is skipped,
        // and the Outlook row opens the add-account dialog instead.
        emailAdress = sharedpreferences.getString(getString(R.string.email_address), "");
        RequestQueue requestQueue = Volley.newRequestQueue(this);
        // The spinner replaces the Outlook arrow until onGetUserCompleteListener reports back.
        // That result arrives asynchronously, after this method has returned.
        if (!emailAdress.equals(""))
        {
            dialog.findViewById(R.id.outlookNextImageView).setVisibility(View.INVISIBLE);
            dialog.findViewById(R.id.spingif).setVisibility(View.VISIBLE);
            String urlUserExists = USER_EXIST_CHECK_URL + "?email=" + Uri.encode(emailAdress);
            if (Utils.isNetworkAvailable(PreviewViewPager.this))
            {
                // The result is delivered to onGetUserCompleteListener, which must already be
                // assigned when this method runs.
                VolleyCalls.isUserExists(getApplicationContext(), urlUserExists, onGetUserCompleteListener);
            } else
            {
                // Offline, no request is made. The arrow returns with the offline icon, so the row
                // does not keep spinning.
                dialog.findViewById(R.id.outlookNextImageView).setVisibility(View.VISIBLE);
                dialog.findViewById(R.id.spingif).setVisibility(View.INVISIBLE);
                ((ImageView) dialog.findViewById(R.id.outlookNextImageView)).setImageResource(R.drawable.offline15);
            }
        }
        WindowManager.LayoutParams lWindowParams = new WindowManager.LayoutParams();
        lWindowParams.copyFrom(dialog.getWindow().getAttributes());

        dialog.getWindow().setAttributes(lWindowParams);
        // A transparent window background lets the layout's own shape show instead of the default
        // dialog frame.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Taps outside are ignored; only the close control dismisses the dialog.
        dialog.setCanceledOnTouchOutside(false);

        dialog.findViewById(R.id.closeTextView).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                dialog.dismiss();
                dialogCreated = false;
            }
        });

        // The app list comes from the same preferences file as the email address and is stored in
        // the static SettingsActivity.serializedObject. Null means nothing was saved, and no extra
        // rows are added.
        SettingsActivity.serializedObject = sharedpreferences.getString("ThirdPartyApps", null);
        if (SettingsActivity.serializedObject != null)
        {
            Gson gson = new Gson();
            // The anonymous TypeToken subclass keeps the generic List<ThirdPartyApp> type, which
            // Gson needs to build ThirdPartyApp objects rather than plain maps.
            Type thirdPartyAppListType = new TypeToken<List<ThirdPartyApp>>()
            {
            }.getType();
            final List<ThirdPartyApp> thirdPartyAppsList = gson.fromJson(SettingsActivity.serializedObject, thirdPartyAppListType);

            LinearLayout parentLinearlayout = (LinearLayout) dialog.findViewById(R.id.actionsParentLayout);
            // Rows are inflated with the application context, so they take the application theme,
            // not the activity's.
            LayoutInflater inflater = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // Gson returns null for empty JSON input, so this check also covers an empty stored
            // string.
            if (thirdPartyAppsList != null)
            {
                for (int i = 0; i < thirdPartyAppsList.size(); i++)
                {
                    if (thirdPartyAppsList.get(i).getShowInActions())
                    {
                        // A separator is added before each app row, so the app rows follow the
                        // built-in actions in list order.
                        final View v = inflater.inflate(R.layout.separator, null);

                        if (thirdPartyAppsList.get(i).getShowInActions())
                        {
                            View view = inflater.inflate(R.layout.third_party_app_item_actions, null);
                            TextView textView = (TextView) view.findViewById(R.id.uploadThirdPartyAppTextView);
                            textView.setText(thirdPartyAppsList.get(i).getAppName());
                            Typeface typeface2 = Typeface.createFromAsset(getAssets(), "FiraSans-Book.otf");
                            textView.setTypeface(typeface2);

                            parentLinearlayout.addView(v);
                            parentLinearlayout.addView(view);

                            // The row carries its ThirdPartyApp as a tag. The click handler below
                            // reads the list through the captured index instead.
                            view.setTag(thirdPartyAppsList.get(i));

                            // Copied into a final local so the click listener can capture it.
                            // Inside the listener and its callbacks, index means this int and
                            // hides the Index field of the same name, so
                            // thirdPartyAppsList.get(index) always picks the row that was tapped.
                            final int index = i;

                            view.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // Apps with getDefault() true take the tag-aware paths below.
                                    // All other apps get either one untagged PDF or one untagged
                                    // file per page.
                                    if (thirdPartyAppsList.get(index).getDefault())
                                    {
                                        // For apps that require tags, nothing is sent unless every
                                        // capture has tags. Otherwise the only result is the toast
                                        // at the end of this branch.
                                        if (thirdPartyAppsList.get(index).getTagsRequired())
                                        {
                                            // The tags-required paths below call getTags().split
                                            // without a null check. They depend on
                                            // doAllCapturesHaveTags() having returned true.
                                            if (doAllCapturesHaveTags())
                                            {
                                                // docType is "PDF" or "Image", as set by the toggle
                                                // at the end of this method. Any value other than
                                                // "PDF" takes the image branch.
                                                if(docType.equals("PDF"))
                                                {
                                                    // filterMode 0 builds TIFFs first and makes the PDFs
                                                    // from the uploaded blobs. Any other value makes the
                                                    // PDFs locally from the page images.
                                                    if (filterMode != 0) {
                                                        final int[] uploadedPDFCount = {0};
                                                        // One inner list per tag group. Each group becomes
                                                        // one PDF and one upload request.
                                                        List<List<E365Image>> capturedImagesSortedList = sortE365ImagesAccordingToTags();
                                                        // The loop below reads the files right after this
                                                        // call returns, so they must be complete by then.
                                                        CreatePDF.createMultiplePDF(getApplicationContext(), capturedImagesSortedList);
                                                        // The float cast keeps the fraction. With 3 groups
                                                        // each step is 32.33 rather than 32, and three
                                                        // successes add up to 97. The circle starts at half
                                                        // a step (16.17) and is set to one full step after 3
                                                        // seconds.
                                                        final float progress = 97 / (float) capturedImagesSortedList.size();
                                                        dialogprogress = new Dialog(PreviewViewPager.this);
                                                        showProgress(dialogprogress);

                                                        final CircleProgressView mCircleProgressView = (CircleProgressView) dialogprogress.findViewById(R.id.circle_progress_view);
                                                        mCircleProgressView.setProgress(progress / 2);

                                                        final float[] finalProgress = {0};

                                                        // The Handler is created in a click handler, so it
                                                        // binds to the UI thread's looper and the delayed
                                                        // update touches the view on that thread.
                                                        Handler handler = new Handler();
                                                        handler.postDelayed(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                mCircleProgressView.setProgress(progress);
                                                            }
                                                        }, 3000);

                                                        // One groupId ties all requests from this tap
                                                        // together. Each new tap makes a new group.
                                                        String groupId = UUID.randomUUID().toString();
                                                        String lastGroup = "false";
                                                        String mobileItemKey = getString(R.string.mobileKey);

                                                        for (int i = 0; i < capturedImagesSortedList.size(); i++) {
                                                            // Only the request for the last list entry carries
                                                            // lastGroup "true"; every earlier one sends "false".
                                                            if (i == capturedImagesSortedList.size() - 1)
                                                            {
                                                                lastGroup = "true";
                                                            }
                                                            // The i-th local file E365Capture{i}.pdf is paired
                                                            // with the i-th tag group, so the group list must
                                                            // keep the same order between createMultiplePDF and
                                                            // this loop. With groups [A, B, C], E365Capture0.pdf
                                                            // goes out with A's tags and E365Capture2.pdf with
                                                            // C's.
                                                            String localFileName = "E365Capture" + i + ".pdf";
                                                            byte[] data = convertPDFToByteArrays(localFileName);

                                                            // The cloud name contains a random UUID, so repeated
                                                            // uploads of the same capture never share a document
                                                            // name.
                                                            String cloudFileName = "Enadoc365Capture" + UUID.randomUUID().toString() + ".pdf";
                                                            // The group's tags are read from its first image, so
                                                            // every group must hold at least one image.
                                                            E365Image e365Image = capturedImagesSortedList.get(i).get(0);

                                                            JSONObject jsonObject = new JSONObject();
                                                            // split takes a regular expression, so the dot is
                                                            // escaped: "a.b" becomes ["a", "b"]. Arrays.asList
                                                            // returns a fixed-size list that is only read when
                                                            // it is put into the JSON.
                                                            List<String> tagsArray = Arrays.asList((e365Image.getTags().split("\\.")));

                                                            // The keys are non-null constants. If put still
                                                            // fails, the failure is only logged and the request
                                                            // is sent with whatever keys were set.
                                                            try
                                                            {
                                                                jsonObject.put("documentName", cloudFileName);
                                                                jsonObject.put("tags", new JSONArray(tagsArray));
                                                            } catch (JSONException e1)
                                                            {
                                                                e1.printStackTrace();
                                                            }

                                                            // The metadata is the current time in milliseconds.
                                                            // Requests built within the same millisecond in this
                                                            // loop share the same value.
                                                            String metadata = "Pelledex365-" + System.currentTimeMillis();
                                                            String appAccessToken = thirdPartyAppsList.get(index).getAccessToken();
                                                            VolleyCalls.uploadDocumentsToThirdPartyApps(getApplicationContext(), appAccessToken, thirdPartyAppUploadURL, jsonObject, metadata, data, cloudFileName, groupId, lastGroup, mobileItemKey, thirdPartyAppsList.get(index).getId(), new OnUploadToThirdPartyAppResponse() {
                                                                @Override
                                                                public void onUploadToThirdPartyAppResponseRecieve()
                                                                {
                                                                    // Completion is judged by counting successes, not by
                                                                    // which request happens to finish last.
                                                                    uploadedPDFCount[0]++;
                                                                    finalProgress[0] += progress;
                                                                    mCircleProgressView.setProgress(finalProgress[0]);

                                                                    // The count reaches the list size only if every
                                                                    // request in the batch succeeds.
                                                                    if (uploadedPDFCount[0] == capturedImagesSortedList.size())
                                                                    {
                                                                        // The done layout replaces the progress view for one
                                                                        // second before the dialog closes.
                                                                        dialogprogress.setContentView(R.layout.done);
                                                                        final Timer t = new Timer();
                                                                        // The TimerTask runs on the Timer's own background
                                                                        // thread, not on the UI thread.
                                                                        t.schedule(new TimerTask() {
                                                                                       @Override
                                                                                       public void run() {
                                                                                           dialogprogress.dismiss();// when the task active then close the dialog
                                                                                           t.cancel(); // also stop the timer thread
                                                                                       }
                                                                                   },
                                                                                1000);
                                                                    }
                                                                }

                                                                @Override
                                                                public void onUploadToThirdPartyAppErrorResponseRecieve() {
                                                                    // One failure dismisses the progress dialog for the
                                                                    // whole batch. Requests already sent are not
                                                                    // cancelled, and their callbacks still run.
                                                                    dialogprogress.dismiss();

                                                                }
                                                            });
                                                        }
                                                    } else {
                                                        // Groups hold indices into
                                                        // BitmapUtils.captureOriginalImagePathsList rather
                                                        // than image objects. createPDFs and the loop below
                                                        // use these indices together with the blob names.
                                                        List<List<Integer>> captureIndexList = sortE365ImageIndicesAccordingToTags();
                                                        final int[] uploadedPDFCount = {0};
                                                        // Reset at the start of each run so no count from an
                                                        // earlier run carries over.
                                                        mRecievedPDFCount = 0;

                                                        // Same step size as the local-PDF path: 4 groups
                                                        // give 24.25 per upload and 97 in total.
                                                        final float progress = 97 / (float) captureIndexList.size();
                                                        dialogprogress = new Dialog(PreviewViewPager.this);
                                                        showProgress(dialogprogress);

                                                        final CircleProgressView mCircleProgressView = (CircleProgressView) dialogprogress.findViewById(R.id.circle_progress_view);
                                                        mCircleProgressView.setProgress(progress / 2);

                                                        final float[] finalProgress = {0};
                                                        Handler handler = new Handler();

                                                        handler.postDelayed(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                mCircleProgressView.setProgress(progress);
                                                            }
                                                        }, 3000);
                                                        // The stages are chained by callbacks: TIFFs must
                                                        // exist before the blob upload, blob names before
                                                        // createPDFs, and the local PDFs before the loop
                                                        // reads them back. Starting a later stage outside
                                                        // its callback would read files or names that are
                                                        // not there yet.
                                                        addedPageCount = 0;
                                                        mUploadedBlobNames.clear();
                                                        generateTiffFilesForUpload(new TiffGenerateListener() {
                                                            @Override
                                                            public void onTiffGenerated() {
                                                                uploadTiffToBlob(new TiffUploadedToBlobListener() {
                                                                    @Override
                                                                    public void onAllTiffUploadedToBlob(String blobNames, String fileNames, List<String> blobNamesList) {
                                                                        // Uses the blobNamesList reported by this upload, not
                                                                        // mUploadedBlobNames.
                                                                        createPDFs(captureIndexList, blobNamesList, new CreatePDFsListener() {
                                                                            @Override
                                                                            public void onPDFsCreated() {
                                                                                // A fresh counter for each onPDFsCreated call. It
                                                                                // hides the counter declared before the chain, and
                                                                                // completion is compared against
                                                                                // captureIndexList.size().
                                                                                int[] uploadedPDFCount = {0};
                                                                                String groupId = UUID.randomUUID().toString();
                                                                                String lastGroup = "false";
                                                                                String mobileItemKey = getString(R.string.mobileKey);

                                                                                for (int i = 0; i < captureIndexList.size(); i++)
                                                                                {
                                                                                    if (i == captureIndexList.size() - 1)
                                                                                    {
                                                                                        lastGroup = "true";
                                                                                    }

                                                                                    // E365Capture{i}.pdf is expected to hold the PDF
                                                                                    // that createPDFs made for group i.
                                                                                    String localFileName = "E365Capture" + i + ".pdf";
                                                                                    byte[] data = convertPDFToByteArrays(localFileName);

                                                                                    String cloudFileName = "Enadoc365Capture" + UUID.randomUUID().toString() + ".pdf";
                                                                                    // The group's first index selects the image whose
                                                                                    // tags are sent for the whole group.
                                                                                    E365Image e365Image = BitmapUtils.captureOriginalImagePathsList.get(captureIndexList.get(i).get(0));

                                                                                    JSONObject jsonObject = new JSONObject();
                                                                                    List<String> tagsArray = Arrays.asList((e365Image.getTags().split("\\.")));

                                                                                    try {
                                                                                        jsonObject.put("documentName", cloudFileName);
                                                                                        jsonObject.put("tags", new JSONArray(tagsArray));
                                                                                    } catch (JSONException e1) {
                                                                                        e1.printStackTrace();
                                                                                    }

                                                                                    String metadata = "Pelledex365-" + System.currentTimeMillis();
                                                                                    VolleyCalls.uploadDocumentsToThirdPartyApps(getApplicationContext(), thirdPartyAppsList.get(index).getAccessToken(), thirdPartyAppUploadURL, jsonObject, metadata, data, cloudFileName, groupId, lastGroup, mobileItemKey, thirdPartyAppsList.get(index).getId(), new OnUploadToThirdPartyAppResponse() {
                                                                                        @Override
                                                                                        public void onUploadToThirdPartyAppResponseRecieve() {
                                                                                            uploadedPDFCount[0]++;
                                                                                            finalProgress[0] += progress;
                                                                                            mCircleProgressView.setProgress(finalProgress[0]);
                                                                                            if (uploadedPDFCount[0] == captureIndexList.size()) {
                                                                                                dialogprogress.setContentView(R.layout.done);
                                                                                                final Timer t = new Timer();
                                                                                                t.schedule(new TimerTask() {
                                                                                                               public void run() {
                                                                                                                   dialogprogress.dismiss();// when the task active then close the dialog
                                                                                                                   t.cancel(); // also stop the timer thread
                                                                                                               }
                                                                                                           },
                                                                                                        1000);
                                                                                            }
                                                                                        }

                                                                                        @Override
                                                                                        public void onUploadToThirdPartyAppErrorResponseRecieve() {
                                                                                            dialogprogress.dismiss();

                                                                                        }
                                                                                    });
                                                                                }
                                                                            }
                                                                        });
                                                                    }
                                                                });
                                                            }
                                                        });
                                                    }
                                                }else
                                                {
                                                    // 98 divided by the page count: 7 pages give 14 per
                                                    // page, and half a step (7) is shown first.
                                                    final float progress = 98 / (float) BitmapUtils.captureOriginalImagePathsList.size();
                                                    dialogprogress = new Dialog(PreviewViewPager.this);
                                                    showProgress(dialogprogress);

                                                    final CircleProgressView mCircleProgressView = (CircleProgressView) dialogprogress.findViewById(R.id.circle_progress_view);
                                                    mCircleProgressView.setProgress(progress / 2);

                                                    final float[] finalProgress = {0};

                                                    final int[] uploadedPDFCount = {0};
                                                    Handler handler = new Handler();
                                                    handler.postDelayed(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            mCircleProgressView.setProgress(progress);
                                                        }
                                                    }, 3000);

                                                    // A non-zero filterMode sends each page's final
                                                    // image re-encoded as JPEG. A filterMode of 0 sends
                                                    // the generated TIFFs.
                                                    if (filterMode != 0)
                                                    {
                                                        String groupId = UUID.randomUUID().toString();
                                                        String lastGroup = "false";
                                                        String mobileItemKey = getString(R.string.mobileKey);

                                                        for (int i = 0; i < BitmapUtils.captureOriginalImagePathsList.size(); i++)
                                                        {
                                                            if (i == BitmapUtils.captureOriginalImagePathsList.size() - 1)
                                                            {
                                                                lastGroup = "true";
                                                            }
                                                            // One request per page. The random name is used both
                                                            // as documentName and as the upload file name.
                                                            String localFileName = "PelledexCapture" + UUID.randomUUID().toString() + ".jpeg";
                                                            // Per-page tags, split on dots as above. This path
                                                            // also needs every page tagged.
                                                            List<String> tagsArray = Arrays.asList((BitmapUtils.captureOriginalImagePathsList.get(i).getTags().split("\\.")));
                                                            JSONObject jsonObject = new JSONObject();

                                                            try
                                                            {
                                                                jsonObject.put("documentName", localFileName);
                                                                jsonObject.put("tags", new JSONArray(tagsArray));
                                                            } catch (JSONException e1)
                                                            {
                                                                e1.printStackTrace();
                                                            }
                                                            // decodeFile loads the full image into memory for
                                                            // each page and returns null for a file it cannot
                                                            // decode.
                                                            Bitmap bitmap = BitmapFactory.decodeFile(BitmapUtils.captureOriginalImagePathsList.get(i).getFinalImagePath().toString());

                                                            ByteArrayOutputStream stream = new ByteArrayOutputStream();
                                                            // Quality 50 re-encodes every page as JPEG, whatever
                                                            // its original format.
                                                            bitmap.compress(Bitmap.CompressFormat.JPEG, 50, stream);
                                                            byte[] byteArray = stream.toByteArray();

                                                            String metadata = "Pelledex365-" + System.currentTimeMillis();
                                                            VolleyCalls.uploadDocumentsToThirdPartyApps(getApplicationContext(), thirdPartyAppsList.get(index).getAccessToken(), thirdPartyAppUploadURL, jsonObject, metadata, byteArray, localFileName, groupId, lastGroup, mobileItemKey, thirdPartyAppsList.get(index).getId(), new OnUploadToThirdPartyAppResponse() {
                                                                @Override
                                                                public void onUploadToThirdPartyAppResponseRecieve()
                                                                {
                                                                    finalProgress[0] += progress;
                                                                    // One toast per successful page, so a 5-page upload
                                                                    // shows five toasts.
                                                                    Toast.makeText(getApplicationContext(), "Successfully uploaded jpeg files to " + thirdPartyAppsList.get(index).getAppName() + ".", Toast.LENGTH_LONG).show();
                                                                    uploadedPDFCount[0]++;
                                                                    if (uploadedPDFCount[0] == BitmapUtils.captureOriginalImagePathsList.size())
                                                                    {
                                                                        dialogprogress.setContentView(R.layout.done);
                                                                        final Timer t = new Timer();
                                                                        t.schedule(new TimerTask() {
                                                                                       @Override
                                                                                       public void run() {
                                                                                           dialogprogress.dismiss();// when the task active then close the dialog
                                                                                           t.cancel(); // also stop the timer thread
                                                                                       }
                                                                                   },
                                                                                1000);
                                                                    }
                                                                }

                                                                @Override
                                                                public void onUploadToThirdPartyAppErrorResponseRecieve()
                                                                {
                                                                    dialogprogress.dismiss();
                                                                    Toast.makeText(getApplicationContext(), "Error occured.Could not upload.", Toast.LENGTH_LONG).show();
                                                                }
                                                            });
                                                        }
                                                    }else
                                                    {
                                                        // All TIFFs must be generated before the loop reads
                                                        // them, so the reads run only inside this callback.
                                                        generateTiffFilesForUpload(new TiffGenerateListener() {
                                                            @Override
                                                            public void onTiffGenerated() {
                                                                String groupId = UUID.randomUUID().toString();
                                                                String lastGroup = "false";
                                                                String mobileItemKey = getString(R.string.mobileKey);
                                                                for (int i = 0; i < BitmapUtils.captureOriginalImagePathsList.size(); i++) {
                                                                    if (i == BitmapUtils.captureOriginalImagePathsList.size() - 1)
                                                                    {
                                                                        lastGroup = "true";
                                                                    }
                                                                    String cloudFileName = "Enadoc365Capture" + UUID.randomUUID().toString() + ".tiff";

                                                                    List<String> tagsArray = Arrays.asList((BitmapUtils.captureOriginalImagePathsList.get(i).getTags().split("\\.")));
                                                                    JSONObject jsonObject = new JSONObject();

                                                                    try
                                                                    {
                                                                        jsonObject.put("documentName", cloudFileName);
                                                                        jsonObject.put("tags", new JSONArray(tagsArray));
                                                                    } catch (JSONException e1)
                                                                    {
                                                                        e1.printStackTrace();
                                                                    }

                                                                    // Page i is matched to TiffFinal/AndroidTiff{i}.tiff
                                                                    // by list position. The generated files must follow
                                                                    // the order of
                                                                    // BitmapUtils.captureOriginalImagePathsList.
                                                                    String localfileName = "AndroidTiff" + i + ".tiff";
                                                                    String pathToImageFile = getFilesDir().getAbsolutePath().
                                                                            toString() + "/TiffFinal/" + localfileName;
                                                                    File file = new File(pathToImageFile);
                                                                    // length() returns 0 for a file that does not exist.
                                                                    // Opening it then throws FileNotFoundException,
                                                                    // which is an IOException and is caught, so the
                                                                    // request for that page is sent with an empty body.
                                                                    byte[] data = new byte[(int) file.length()];
                                                                    try
                                                                    {
                                                                        FileInputStream stream = new FileInputStream(file);

                                                                        stream.read(data);

                                                                        stream.close();
                                                                    } catch (IOException e1)
                                                                    {
                                                                        e1.printStackTrace();
                                                                    }


                                                                    String metadata = "Pelledex365-" + System.currentTimeMillis();
                                                                    VolleyCalls.uploadDocumentsToThirdPartyApps(getApplicationContext(), thirdPartyAppsList.get(index).getAccessToken(), thirdPartyAppUploadURL, jsonObject, metadata, data, cloudFileName, groupId, lastGroup, mobileItemKey, thirdPartyAppsList.get(index).getId(), new OnUploadToThirdPartyAppResponse() {
                                                                        @Override
                                                                        public void onUploadToThirdPartyAppResponseRecieve() {
                                                                            finalProgress[0] += progress;
                                                                            Toast.makeText(getApplicationContext(), "Successfully uploaded tiff files to " + thirdPartyAppsList.get(index).getAppName() + ".", Toast.LENGTH_LONG).show();
                                                                            uploadedPDFCount[0]++;
                                                                            if (uploadedPDFCount[0] == BitmapUtils.captureOriginalImagePathsList.size()) {
                                                                                dialogprogress.setContentView(R.layout.done);
                                                                                final Timer t = new Timer();
                                                                                t.schedule(new TimerTask() {
                                                                                               public void run() {
                                                                                                   dialogprogress.dismiss();// when the task active then close the dialog
                                                                                                   t.cancel(); // also stop the timer thread
                                                                                               }
                                                                                           },
                                                                                        1000);
                                                                            }
                                                                        }

                                                                        @Override
                                                                        public void onUploadToThirdPartyAppErrorResponseRecieve() {
                                                                            dialogprogress.dismiss();

                                                                        }
                                                                    });
                                                                }
                                                            }
                                                        });
                                                    }
                                                }
                                            } else
                                            {
                                                Toast.makeText(getApplicationContext(), "Need tags to upoad to this app", Toast.LENGTH_LONG).show();
                                            }
                                        } else
                                        {
                                            if(docType.equals("PDF"))
                                            {
                                                // Index 0 holds the pages without tags and index 1
                                                // the pages with tags, as used by the two lines
                                                // below.
                                                List<List<E365Image>> tagswithList = getE365ImagesWithOrWithoutTags();

                                                if (filterMode != 0)
                                                {
                                                    final int[] uploadedPDFCount = {0};
                                                    // Tagged pages are grouped first, and all untagged
                                                    // pages are appended as one final group. The
                                                    // untagged PDF is therefore always the last file and
                                                    // the one sent with lastGroup "true".
                                                    List<List<E365Image>> capturedImagesSortedListwithtags = sortImagesAccordingToTags(tagswithList.get(1));
                                                    // Added after sorting, so the untagged pages keep
                                                    // their own order inside the final group.
                                                    capturedImagesSortedListwithtags.add(tagswithList.get(0));
                                                    CreatePDF.createMultiplePDF(getApplicationContext(), capturedImagesSortedListwithtags);
                                                    // The untagged group counts as one step: 2 tag
                                                    // groups plus the untagged group give 3 steps of
                                                    // 32.33.
                                                    final float progress = 97 / (float) capturedImagesSortedListwithtags.size();
                                                    dialogprogress = new Dialog(PreviewViewPager.this);
                                                    showProgress(dialogprogress);

                                                    final CircleProgressView mCircleProgressView = (CircleProgressView) dialogprogress.findViewById(R.id.circle_progress_view);
                                                    mCircleProgressView.setProgress(progress / 2);

                                                    final float[] finalProgress = {0};
                                                    Handler handler = new Handler();
                                                    handler.postDelayed(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            mCircleProgressView.setProgress(progress);
                                                        }
                                                    }, 3000);

                                                    String groupId = UUID.randomUUID().toString();
                                                    String lastGroup = "false";
                                                    String mobileItemKey = getString(R.string.mobileKey);
                                                    for (int i = 0; i < capturedImagesSortedListwithtags.size(); i++)
                                                    {
                                                        if (i == capturedImagesSortedListwithtags.size() - 1)
                                                        {
                                                            lastGroup = "true";
                                                        }
                                                        // Same index pairing as above: E365Capture{i}.pdf
                                                        // belongs to group i, with the untagged group last.
                                                        String localFileName = "E365Capture" + i + ".pdf";
                                                        byte[] data = convertPDFToByteArrays(localFileName);

                                                        String cloudFileName = "Enadoc365Capture" + UUID.randomUUID().toString() + ".pdf";
                                                        E365Image e365Image = capturedImagesSortedListwithtags.get(i).get(0);

                                                        JSONObject jsonObject = new JSONObject();
                                                        List<String> tagsArray = new ArrayList<>();
                                                        // "".split("\\.") returns [""], so this guard keeps
                                                        // an untagged group at an empty tags array instead
                                                        // of an array with one empty tag.
                                                        if (e365Image.getTags() != null && !e365Image.getTags().equals(""))
                                                        {
                                                            tagsArray = Arrays.asList((e365Image.getTags().split("\\.")));
                                                        }

                                                        try
                                                        {
                                                            jsonObject.put("documentName", cloudFileName);
                                                            jsonObject.put("tags", new JSONArray(tagsArray));
                                                        } catch (JSONException e1) {
                                                            e1.printStackTrace();
                                                        }

                                                        String metadata = "Pelledex365-" + System.currentTimeMillis();
                                                        String appAccessToken = thirdPartyAppsList.get(index).getAccessToken();
                                                        VolleyCalls.uploadDocumentsToThirdPartyApps(getApplicationContext(), appAccessToken, thirdPartyAppUploadURL, jsonObject, metadata, data, cloudFileName, groupId, lastGroup, mobileItemKey, thirdPartyAppsList.get(index).getId(), new OnUploadToThirdPartyAppResponse() {
                                                            @Override
                                                            public void onUploadToThirdPartyAppResponseRecieve() {
                                                                uploadedPDFCount[0]++;
                                                                finalProgress[0] += progress;
                                                                mCircleProgressView.setProgress(finalProgress[0]);

                                                                if (uploadedPDFCount[0] == capturedImagesSortedListwithtags.size()) {
                                                                    dialogprogress.setContentView(R.layout.done);
                                                                    final Timer t = new Timer();
                                                                    t.schedule(new TimerTask() {
                                                                                   @Override
                                                                                   public void run() {
                                                                                       dialogprogress.dismiss();// when the task active then close the dialog
                                                                                       t.cancel(); // also stop the timer thread
                                                                                   }
                                                                               },
                                                                            1000);
                                                                }
                                                            }

                                                            @Override
                                                            public void onUploadToThirdPartyAppErrorResponseRecieve() {
                                                                dialogprogress.dismiss();

                                                            }
                                                        });
                                                    }
                                                }else
                                                {
                                                    List<List<Integer>> captureIndexListwithtags = sortE365ImageIndicesAccordingToTagsFromList(tagswithList.get(1));
                                                    // Same layout as the local-PDF path: the tagged
                                                    // index groups come first, then one group with the
                                                    // indices of all untagged pages. createPDFs and the
                                                    // upload loop both rely on that order.
                                                    captureIndexListwithtags.add(getIndicesFromList(tagswithList.get(0)));

                                                    int[] uploadedPDFCount = {0};
                                                    mRecievedPDFCount = 0;

                                                    // 97 divided by the group count, including the
                                                    // untagged group: 5 groups give 19.4 per upload.
                                                    final float progress = 97 / (float) captureIndexListwithtags.size();
                                                    dialogprogress = new Dialog(PreviewViewPager.this);
                                                    showProgress(dialogprogress);

                                                    final CircleProgressView mCircleProgressView = (CircleProgressView) dialogprogress.findViewById(R.id.circle_progress_view);
                                                    mCircleProgressView.setProgress(progress / 2);

                                                    final float[] finalProgress = {0};
                                                    Handler handler = new Handler();
                                                    handler.postDelayed(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            mCircleProgressView.setProgress(progress);
                                                        }
                                                    }, 3000);
                                                    addedPageCount = 0;
                                                    mUploadedBlobNames.clear();
                                                    generateTiffFilesForUpload(new TiffGenerateListener() {
                                                        @Override
                                                        public void onTiffGenerated() {
                                                            // Runs only after every TIFF is generated. The blob
                                                            // names it reports go straight into createPDFs, so
                                                            // their order must follow the page indices.
                                                            uploadTiffToBlob(new TiffUploadedToBlobListener() {
                                                                @Override
                                                                public void onAllTiffUploadedToBlob(String blobNames, String fileNames, List<String> blobNamesList) {
                                                                    createPDFs(captureIndexListwithtags, blobNamesList, new CreatePDFsListener() {
                                                                        @Override
                                                                        public void onPDFsCreated() {
                                                                            // A fresh counter inside the callback. It hides the
                                                                            // one declared before the chain, and completion is
                                                                            // compared against captureIndexListwithtags.size().
                                                                            int[] uploadedPDFCount = {0};
                                                                            String groupId = UUID.randomUUID().toString();
                                                                            String lastGroup = "false";
                                                                            String mobileItemKey = getString(R.string.mobileKey);

                                                                            for (int i = 0; i < captureIndexListwithtags.size(); i++) {
                                                                                if (i == captureIndexListwithtags.size() - 1) {
                                                                                    lastGroup = "true";
                                                                                }
                                                                                String localFileName = "E365Capture" + i + ".pdf";
                                                                                byte[] data = convertPDFToByteArrays(localFileName);

                                                                                String cloudFileName = "Enadoc365Capture" + UUID.randomUUID().toString() + ".pdf";
                                                                                // For the last group this is the first untagged
                                                                                // page, so the guard below leaves its tags empty.
                                                                                E365Image e365Image = BitmapUtils.captureOriginalImagePathsList.get(captureIndexListwithtags.get(i).get(0));

                                                                                JSONObject jsonObject = new JSONObject();
                                                                                List<String> tagsArray = new ArrayList<>();
                                                                                // Same empty-string guard as in the local-PDF path,
                                                                                // so the untagged group sends an empty tags array.
                                                                                if (e365Image.getTags() != null && !e365Image.getTags().equals("")) {
                                                                                    tagsArray = Arrays.asList((e365Image.getTags().split("\\.")));
                                                                                }
                                                                                try {
                                                                                    jsonObject.put("documentName", cloudFileName);
                                                                                    jsonObject.put("tags", new JSONArray(tagsArray));
                                                                                } catch (JSONException e1) {
                                                                                    e1.printStackTrace();
                                                                                }

                                                                                String metadata = "Pelledex365-" + System.currentTimeMillis();
                                                                                VolleyCalls.uploadDocumentsToThirdPartyApps(getApplicationContext(), thirdPartyAppsList.get(index).getAccessToken(), thirdPartyAppUploadURL, jsonObject, metadata, data, cloudFileName, groupId, lastGroup, mobileItemKey, thirdPartyAppsList.get(index).getId(), new OnUploadToThirdPartyAppResponse() {
                                                                                    @Override
                                                                                    public void onUploadToThirdPartyAppResponseRecieve() {
                                                                                        uploadedPDFCount[0]++;
                                                                                        finalProgress[0] += progress;
                                                                                        mCircleProgressView.setProgress(finalProgress[0]);
                                                                                        if (uploadedPDFCount[0] == captureIndexListwithtags.size()) {
                                                                                            dialogprogress.setContentView(R.layout.done);
                                                                                            final Timer t = new Timer();
                                                                                            t.schedule(new TimerTask() {
                                                                                                           @Override
                                                                                                           public void run() {
                                                                                                               dialogprogress.dismiss();// when the task active then close the dialog
                                                                                                               t.cancel(); // also stop the timer thread
                                                                                                           }
                                                                                                       },
                                                                                                    1000);
                                                                                        }
                                                                                    }

                                                                                    @Override
                                                                                    public void onUploadToThirdPartyAppErrorResponseRecieve() {
                                                                                        dialogprogress.dismiss();

                                                                                    }
                                                                                });
                                                                            }
                                                                        }
                                                                    });
                                                                }
                                                            });
                                                        }
                                                    });
                                                }
                                            }else
                                            {
                                                // 100 divided by the page count: 4 pages give 25 per
                                                // page and 100 in total, with 12.5 shown first.
                                                final float progress = 100 / (float) BitmapUtils.captureOriginalImagePathsList.size();
                                                dialogprogress = new Dialog(PreviewViewPager.this);
                                                showProgress(dialogprogress);

                                                final CircleProgressView mCircleProgressView = (CircleProgressView) dialogprogress.findViewById(R.id.circle_progress_view);
                                                mCircleProgressView.setProgress(progress / 2);

                                                final float[] finalProgress = {0};

                                                final int[] uploadedPDFCount = {0};
                                                Handler handler = new Handler();
                                                handler.postDelayed(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        mCircleProgressView.setProgress(progress);
                                                    }
                                                }, 3000);

                                                if (filterMode != 0) {
                                                    String groupId = UUID.randomUUID().toString();
                                                    String lastGroup = "false";
                                                    String mobileItemKey = getString(R.string.mobileKey);

                                                    for (int i = 0; i < BitmapUtils.captureOriginalImagePathsList.size(); i++) {
                                                        if (i == BitmapUtils.captureOriginalImagePathsList.size() - 1) {
                                                            lastGroup = "true";
                                                        }
                                                        String localFileName = "PelledexCapture" + UUID.randomUUID().toString() + ".jpeg";
                                                        E365Image e365Image = BitmapUtils.captureOriginalImagePathsList.get(i);

                                                        JSONObject jsonObject = new JSONObject();
                                                        List<String> tagsArray = new ArrayList<>();
                                                        // Untagged pages are allowed here, and each one
                                                        // sends an empty tags array.
                                                        if (e365Image.getTags() != null && !e365Image.getTags().equals("")) {
                                                            tagsArray = Arrays.asList((e365Image.getTags().split("\\.")));
                                                        }

                                                        try {
                                                            jsonObject.put("documentName", localFileName);
                                                            jsonObject.put("tags", new JSONArray(tagsArray));
                                                        } catch (JSONException e1) {
                                                            e1.printStackTrace();
                                                        }
                                                        Bitmap bitmap = BitmapFactory.decodeFile(BitmapUtils.captureOriginalImagePathsList.get(i).getFinalImagePath().toString());

                                                        ByteArrayOutputStream stream = new ByteArrayOutputStream();
                                                        bitmap.compress(Bitmap.CompressFormat.JPEG, 50, stream);
                                                        byte[] byteArray = stream.toByteArray();

                                                        String metadata = "Pelledex365-" + System.currentTimeMillis();
                                                        VolleyCalls.uploadDocumentsToThirdPartyApps(getApplicationContext(), thirdPartyAppsList.get(index).getAccessToken(), thirdPartyAppUploadURL, jsonObject, metadata, byteArray, localFileName, groupId, lastGroup, mobileItemKey, thirdPartyAppsList.get(index).getId(), new OnUploadToThirdPartyAppResponse() {
                                                            @Override
                                                            public void onUploadToThirdPartyAppResponseRecieve() {
                                                                finalProgress[0] += progress;
                                                                Toast.makeText(getApplicationContext(), "Successfully uploaded jpeg files to " + thirdPartyAppsList.get(index).getAppName() + ".", Toast.LENGTH_LONG).show();
                                                                uploadedPDFCount[0]++;
                                                                if (uploadedPDFCount[0] == BitmapUtils.captureOriginalImagePathsList.size()) {
                                                                    dialogprogress.setContentView(R.layout.done);
                                                                    final Timer t = new Timer();
                                                                    t.schedule(new TimerTask() {
                                                                                   @Override
                                                                                   public void run() {
                                                                                       dialogprogress.dismiss();// when the task active then close the dialog
                                                                                       t.cancel(); // also stop the timer thread
                                                                                   }
                                                                               },
                                                                            1000);
                                                                }
                                                            }

                                                            @Override
                                                            public void onUploadToThirdPartyAppErrorResponseRecieve() {
                                                                dialogprogress.dismiss();
                                                            }
                                                        });

                                                    }
                                                } else
                                                {
                                                    generateTiffFilesForUpload(new TiffGenerateListener() {
                                                        @Override
                                                        public void onTiffGenerated() {
                                                            String groupId = UUID.randomUUID().toString();
                                                            String lastGroup = "false";
                                                            String mobileItemKey = getString(R.string.mobileKey);
                                                            for (int i = 0; i < BitmapUtils.captureOriginalImagePathsList.size(); i++) {
                                                                if (i == BitmapUtils.captureOriginalImagePathsList.size() - 1) {
                                                                    lastGroup = "true";
                                                                }
                                                                // Each page becomes its own TIFF document with its
                                                                // own random cloud name.
                                                                String cloudFileName = "Enadoc365Capture" + UUID.randomUUID().toString() + ".tiff";
                                                                E365Image e365Image = BitmapUtils.captureOriginalImagePathsList.get(i);

                                                                JSONObject jsonObject = new JSONObject();
                                                                List<String> tagsArray = new ArrayList<>();
                                                                if (e365Image.getTags() != null && !e365Image.getTags().equals("")) {
                                                                    tagsArray = Arrays.asList((e365Image.getTags().split("\\.")));
                                                                }

                                                                try {
                                                                    jsonObject.put("documentName", cloudFileName);
                                                                    jsonObject.put("tags", new JSONArray(tagsArray));
                                                                } catch (JSONException e1) {
                                                                    e1.printStackTrace();
                                                                }

                                                                // Page i is read from TiffFinal/AndroidTiff{i}.tiff,
                                                                // matched by list position.
                                                                String localfileName = "AndroidTiff" + i + ".tiff";
                                                                String pathToImageFile = getFilesDir().getAbsolutePath().
                                                                        toString() + "/TiffFinal/" + localfileName;
                                                                File file = new File(pathToImageFile);
                                                                byte[] data = new byte[(int) file.length()];
                                                                try {
                                                                    FileInputStream stream = new FileInputStream(file);
                                                                    stream.read(data);
                                                                    stream.close();
                                                                } catch (IOException e1) {
                                                                    e1.printStackTrace();
                                                                }


                                                                String metadata = "Pelledex365-" + System.currentTimeMillis();
                                                                VolleyCalls.uploadDocumentsToThirdPartyApps(getApplicationContext(), thirdPartyAppsList.get(index).getAccessToken(), thirdPartyAppUploadURL, jsonObject, metadata, data, cloudFileName, groupId, lastGroup, mobileItemKey, thirdPartyAppsList.get(index).getId(), new OnUploadToThirdPartyAppResponse() {
                                                                    @Override
                                                                    public void onUploadToThirdPartyAppResponseRecieve() {
                                                                        finalProgress[0] += progress;
                                                                        Toast.makeText(getApplicationContext(), "Successfully uploaded tiff files to " + thirdPartyAppsList.get(index).getAppName() + ".", Toast.LENGTH_LONG).show();
                                                                        uploadedPDFCount[0]++;
                                                                        if (uploadedPDFCount[0] == BitmapUtils.captureOriginalImagePathsList.size()) {
                                                                            dialogprogress.setContentView(R.layout.done);
                                                                            final Timer t = new Timer();
                                                                            t.schedule(new TimerTask() {
                                                                                           @Override
                                                                                           public void run() {
                                                                                               dialogprogress.dismiss();// when the task active then close the dialog
                                                                                               t.cancel(); // also stop the timer thread
                                                                                           }
                                                                                       },
                                                                                    1000);
                                                                        }
                                                                    }

                                                                    @Override
                                                                    public void onUploadToThirdPartyAppErrorResponseRecieve() {
                                                                        dialogprogress.dismiss();

                                                                    }
                                                                });
                                                            }
                                                        }
                                                    });
                                                }
                                            }
                                        }
                                    } else {

                                        // Apps with getDefault() false never receive tags; every
                                        // request below sends an empty tags array.
                                        if(docType.equals("PDF"))
                                        {
                                            if (filterMode != 0)
                                            {
                                                dialogprogress = new Dialog(PreviewViewPager.this);
                                                showProgress(dialogprogress);
                                                CircleProgressView mCircleProgressView = (CircleProgressView) dialogprogress.findViewById(R.id.circle_progress_view);
                                                animationPelledex(mCircleProgressView);
                                                String groupID = UUID.randomUUID().toString();
                                                String mobileItemKey = getString(R.string.mobileKey);

                                                // All pages go into a single file at
                                                // Pelledex365/E365Capture.pdf. The open-with and email
                                                // actions reuse the same path after createPdfFile.
                                                CreatePDF.createPdfFile(getApplicationContext());
                                                byte[] data = convertPDFToByteArray();
                                                String cloudFileName = "Enadoc365Capture" + UUID.randomUUID().toString() + ".pdf";

                                                JSONObject jsonObject = new JSONObject();
                                                List<String> tagsArray = new ArrayList<>();
                                                try {
                                                    jsonObject.put("documentName", cloudFileName);
                                                    jsonObject.put("tags", new JSONArray(tagsArray));
                                                } catch (JSONException e1) {
                                                    e1.printStackTrace();
                                                }

                                                String metadata = "Pelledex365-" + System.currentTimeMillis();
                                                String appAccessToken = thirdPartyAppsList.get(index).getAccessToken();

                                                // Only one request is sent, so lastGroup is passed
                                                // as "true" directly.
                                                VolleyCalls.uploadDocumentsToThirdPartyApps(getApplicationContext(), appAccessToken, thirdPartyAppUploadURL, jsonObject, metadata, data, cloudFileName, groupID, "true", mobileItemKey, thirdPartyAppsList.get(index).getId(), new OnUploadToThirdPartyAppResponse() {
                                                    @Override
                                                    public void onUploadToThirdPartyAppResponseRecieve() {
                                                        Toast.makeText(getApplicationContext(), "Uploaded Successfully.", Toast.LENGTH_LONG).show();
                                                    }

                                                    @Override
                                                    public void onUploadToThirdPartyAppErrorResponseRecieve() {
                                                        dialogprogress.dismiss();
                                                    }
                                                });

                                            }else
                                            {
                                                dialogprogress = new Dialog(PreviewViewPager.this);
                                                showProgress(dialogprogress);

                                                CircleProgressView mCircleProgressView = (CircleProgressView) dialogprogress.findViewById(R.id.circle_progress_view);
                                                animationPelledex(mCircleProgressView);

                                                addedPageCount = 0;
                                                mUploadedBlobNames.clear();
                                                generateTiffFilesForUpload(new TiffGenerateListener() {
                                                    @Override
                                                    public void onTiffGenerated() {
                                                        // The TIFF pages are combined into one PDF before
                                                        // the bytes are read, so the PDF must be complete
                                                        // when this callback fires.
                                                        createPDFFromTiff(new PDFFromTiffCreatedListener() {
                                                            @Override
                                                            public void onPDFFromTiffCreated() {
                                                                byte[] bytesArray = convertPDFToByteArray();
                                                                int pdfCount = 0;
                                                                String groupID = UUID.randomUUID().toString();
                                                                String mobileItemKey = getString(R.string.mobileKey);
                                                                String cloudFileName = "Enadoc365Capture" + UUID.randomUUID().toString() + ".pdf";
                                                                JSONObject jsonObject = new JSONObject();
                                                                List<String> tagsArray = new ArrayList<>();
                                                                try {
                                                                    jsonObject.put("documentName", cloudFileName);
                                                                    jsonObject.put("tags", new JSONArray(tagsArray));
                                                                } catch (JSONException e1) {
                                                                    e1.printStackTrace();
                                                                }
                                                                String metadata = "Pelledex365-" + System.currentTimeMillis();

                                                                VolleyCalls.uploadDocumentsToThirdPartyApps(getApplicationContext(), thirdPartyAppsList.get(index).getAccessToken(), thirdPartyAppUploadURL, jsonObject, metadata, bytesArray, cloudFileName, groupID, "true", mobileItemKey, thirdPartyAppsList.get(index).getId(), new OnUploadToThirdPartyAppResponse() {
                                                                    @Override
                                                                    public void onUploadToThirdPartyAppResponseRecieve() {

                                                                    }

                                                                    @Override
                                                                    public void onUploadToThirdPartyAppErrorResponseRecieve() {
                                                                        dialogprogress.dismiss();
                                                                    }
                                                                });
                                                            }
                                                        });
                                                    }
                                                });
                                            }
                                        }else
                                        {
                                            // 100 divided by the page count: 5 pages give 20 per
                                            // page.
                                            final float progress = 100 / (float) BitmapUtils.captureOriginalImagePathsList.size();
                                            dialogprogress = new Dialog(PreviewViewPager.this);
                                            showProgress(dialogprogress);

                                            final CircleProgressView mCircleProgressView = (CircleProgressView) dialogprogress.findViewById(R.id.circle_progress_view);
                                            mCircleProgressView.setProgress(progress / 2);

                                            final float[] finalProgress = {0};

                                            final int[] uploadedPDFCount = {0};
                                            Handler handler = new Handler();
                                            handler.postDelayed(new Runnable() {
                                                @Override
                                                public void run() {
                                                    mCircleProgressView.setProgress(progress);
                                                }
                                            }, 3000);

                                            if (filterMode != 0) {
                                                String groupId = UUID.randomUUID().toString();
                                                String lastGroup = "false";
                                                String mobileItemKey = getString(R.string.mobileKey);

                                                for (int i = 0; i < BitmapUtils.captureOriginalImagePathsList.size(); i++) {
                                                    if (i == BitmapUtils.captureOriginalImagePathsList.size() - 1) {
                                                        lastGroup = "true";
                                                    }
                                                    String localFileName = "PelledexCapture" + UUID.randomUUID().toString() + ".jpeg";

                                                    JSONObject jsonObject = new JSONObject();
                                                    // Empty tags for every page, because apps without
                                                    // getDefault() never receive tags.
                                                    List<String> tagsArray = new ArrayList<>();

                                                    try {
                                                        jsonObject.put("documentName", localFileName);
                                                        jsonObject.put("tags", new JSONArray(tagsArray));
                                                    } catch (JSONException e1) {
                                                        e1.printStackTrace();
                                                    }
                                                    Bitmap bitmap = BitmapFactory.decodeFile(BitmapUtils.captureOriginalImagePathsList.get(i).getFinalImagePath().toString());

                                                    ByteArrayOutputStream stream = new ByteArrayOutputStream();
                                                    bitmap.compress(Bitmap.CompressFormat.JPEG, 50, stream);
                                                    byte[] byteArray = stream.toByteArray();

                                                    String metadata = "Pelledex365-" + System.currentTimeMillis();
                                                    VolleyCalls.uploadDocumentsToThirdPartyApps(getApplicationContext(), thirdPartyAppsList.get(index).getAccessToken(), thirdPartyAppUploadURL, jsonObject, metadata, byteArray, localFileName, groupId, lastGroup, mobileItemKey, thirdPartyAppsList.get(index).getId(), new OnUploadToThirdPartyAppResponse() {
                                                        @Override
                                                        public void onUploadToThirdPartyAppResponseRecieve() {
                                                            finalProgress[0] += progress;
                                                            Toast.makeText(getApplicationContext(), "Successfully uploaded jpeg files to " + thirdPartyAppsList.get(index).getAppName() + ".", Toast.LENGTH_LONG).show();
                                                            uploadedPDFCount[0]++;
                                                            if (uploadedPDFCount[0] == BitmapUtils.captureOriginalImagePathsList.size()) {
                                                                dialogprogress.setContentView(R.layout.done);
                                                                final Timer t = new Timer();
                                                                t.schedule(new TimerTask() {
                                                                               @Override
                                                                               public void run() {
                                                                                   dialogprogress.dismiss();// when the task active then close the dialog
                                                                                   t.cancel(); // also stop the timer thread
                                                                               }
                                                                           },
                                                                        1000);
                                                            }
                                                        }

                                                        @Override
                                                        public void onUploadToThirdPartyAppErrorResponseRecieve() {
                                                            dialogprogress.dismiss();
                                                        }
                                                    });

                                                }
                                            } else {
                                                generateTiffFilesForUpload(new TiffGenerateListener() {
                                                    @Override
                                                    public void onTiffGenerated() {
                                                        String groupId = UUID.randomUUID().toString();
                                                        String lastGroup = "false";
                                                        String mobileItemKey = getString(R.string.mobileKey);
                                                        for (int i = 0; i < BitmapUtils.captureOriginalImagePathsList.size(); i++) {
                                                            if (i == BitmapUtils.captureOriginalImagePathsList.size() - 1) {
                                                                lastGroup = "true";
                                                            }
                                                            String cloudFileName = "Enadoc365Capture" + UUID.randomUUID().toString() + ".tiff";

                                                            JSONObject jsonObject = new JSONObject();
                                                            List<String> tagsArray = new ArrayList<>();

                                                            try {
                                                                jsonObject.put("documentName", cloudFileName);
                                                                jsonObject.put("tags", new JSONArray(tagsArray));
                                                            } catch (JSONException e1) {
                                                                e1.printStackTrace();
                                                            }

                                                            // TIFFs are matched to pages by list position, the
                                                            // same as in the tag-aware TIFF path.
                                                            String localfileName = "AndroidTiff" + i + ".tiff";
                                                            String pathToImageFile = getFilesDir().getAbsolutePath().
                                                                    toString() + "/TiffFinal/" + localfileName;
                                                            File file = new File(pathToImageFile);
                                                            byte[] data = new byte[(int) file.length()];
                                                            try {
                                                                FileInputStream stream = new FileInputStream(file);
                                                                stream.read(data);
                                                                stream.close();
                                                            } catch (IOException e1) {
                                                                e1.printStackTrace();
                                                            }


                                                            String metadata = "Pelledex365-" + System.currentTimeMillis();
                                                            VolleyCalls.uploadDocumentsToThirdPartyApps(getApplicationContext(), thirdPartyAppsList.get(index).getAccessToken(), thirdPartyAppUploadURL, jsonObject, metadata, data, cloudFileName, groupId, lastGroup, mobileItemKey, thirdPartyAppsList.get(index).getId(), new OnUploadToThirdPartyAppResponse() {
                                                                @Override
                                                                public void onUploadToThirdPartyAppResponseRecieve() {
                                                                    finalProgress[0] += progress;
                                                                    Toast.makeText(getApplicationContext(), "Successfully uploaded tiff files to " + thirdPartyAppsList.get(index).getAppName() + ".", Toast.LENGTH_LONG).show();
                                                                    uploadedPDFCount[0]++;
                                                                    if (uploadedPDFCount[0] == BitmapUtils.captureOriginalImagePathsList.size()) {
                                                                        dialogprogress.setContentView(R.layout.done);
                                                                        final Timer t = new Timer();
                                                                        t.schedule(new TimerTask() {
                                                                                       public void run() {
                                                                                           dialogprogress.dismiss();// when the task active then close the dialog
                                                                                           t.cancel(); // also stop the timer thread
                                                                                       }
                                                                                   },
                                                                                1000);
                                                                    }
                                                                }

                                                                @Override
                                                                public void onUploadToThirdPartyAppErrorResponseRecieve() {
                                                                    dialogprogress.dismiss();

                                                                }
                                                            });
                                                        }
                                                    }
                                                });
                                            }
                                        }
                                    }
                                }
                            });
                        }
                    }
                }
            }
        }

        dialog.findViewById(R.id.openWithLinearLayout).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Network availability is checked once, at tap time. A connection lost during the
                // asynchronous work is not rechecked here.
                if (Utils.isNetworkAvailable(PreviewViewPager.this))
                {
                    // Blocks re-entry while this handler runs. It is cleared at the end of the
                    // synchronous part of the handler, not when the asynchronous TIFF or PDF work
                    // completes.
                    if (!isLocked) {
                        isLocked = true;

                        if (docType.equals("PDF"))
                        {
                            if(filterMode != 0)
                            {
                                CreatePDF.createPdfFile(getApplicationContext());
                                try {
                                    // Same file that createPdfFile has just written, under the
                                    // app's private files directory.
                                    File attachfile = new File(getApplicationContext().getFilesDir(), "Pelledex365/" + "E365Capture.pdf");
                                    // The authority must match the provider declared in the
                                    // manifest. This literal equals the getPackageName() +
                                    // ".provider" form used by the image shares only while the
                                    // package name is com.pelledex.pelledex365. getUriForFile throws
                                    // IllegalArgumentException for a file outside the provider's
                                    // configured paths, and the catch below then logs it.
                                    Uri uri = FileProvider.getUriForFile(getApplicationContext(), "com.pelledex.pelledex365.provider", attachfile);
                                    byte[] bytesArray = convertPDFToByteArray();

                                    Intent email = new Intent(Intent.ACTION_SEND);
                                    email.setType("vnd.android.cursor.dir/email");
                                    email.putExtra(Intent.EXTRA_STREAM, uri);
                                    email.putExtra(Intent.EXTRA_SUBJECT, "");
                                    email.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                    // createChooser always shows the picker, even when the user
                                    // has set a default handler.
                                    startActivity(Intent.createChooser(email, "Send email..."));
                                    overridePendingTransition(R.anim.enter_from_right, R.anim.exit_to_left);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }else
                            {
                                // Reset before TIFF generation starts, so this run counts pages
                                // from zero.
                                addedPageCount = 0;
                                mUploadedBlobNames.clear();
                                RelativeLayout progressBarRelativeLayout = (RelativeLayout) dialog.findViewById(R.id.progressBarRelativeLayout);
                                progressBarRelativeLayout.setVisibility(View.VISIBLE);
                                // The overlay is shown before the TIFF work starts and hidden only
                                // in the PDF callback.
                                progressBarRelativeLayout.setEnabled(false);
                                generateTiffFilesForUpload(new TiffGenerateListener() {
                                    @Override
                                    public void onTiffGenerated() {
                                        createPDFFromTiff(new PDFFromTiffCreatedListener() {
                                            @Override
                                            public void onPDFFromTiffCreated() {
                                                try {
                                                    progressBarRelativeLayout.setVisibility(View.GONE);
                                                    File attachfile = new File(getApplicationContext().getFilesDir(), "Pelledex365/" + "E365Capture.pdf");
                                                    Uri uri = FileProvider.getUriForFile(getApplicationContext(), "com.pelledex.pelledex365.provider", attachfile);
                                                    Intent email = new Intent(Intent.ACTION_SEND);
                                                    email.setType("vnd.android.cursor.dir/email");
                                                    email.putExtra(Intent.EXTRA_STREAM, uri);
                                                    email.putExtra(Intent.EXTRA_SUBJECT, "");
                                                    email.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                                    startActivity(Intent.createChooser(email, "Send email..."));
                                                    overridePendingTransition(R.anim.enter_from_right, R.anim.exit_to_left);
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                        });
                                    }
                                });
                            }
                        } else
                        {

                            if(filterMode != 0)
                            {
                                Intent share_intent = new Intent();
                                share_intent.setAction(Intent.ACTION_SEND_MULTIPLE);
                                // ACTION_SEND_MULTIPLE expects EXTRA_STREAM as an ArrayList of
                                // Uri, hence putParcelableArrayListExtra below.
                                ArrayList<Uri> fileUris = new ArrayList();
                                Uri fileUri;
                                // Each page's final image file is shared in list order.
                                for (E365Image e365Image : BitmapUtils.captureOriginalImagePathsList) {
                                    File pictureFile = new File(e365Image.getFinalImagePath());
                                    fileUri = FileProvider.getUriForFile(getApplicationContext(), getApplicationContext().getApplicationContext().getPackageName() + ".provider", pictureFile);
                                    fileUris.add(fileUri);
                                }

                                share_intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, fileUris);
                                share_intent.setType("image/*");
                                startActivity(Intent.createChooser(share_intent, "Share images to.."));
                                overridePendingTransition(R.anim.enter_from_right, R.anim.exit_to_left);
                            }else
                            {
                                final Intent share_intent = new Intent();
                                share_intent.setAction(Intent.ACTION_SEND_MULTIPLE);
                                final ArrayList<Uri> fileUris = new ArrayList();
                                generateTiffFilesForUpload(new TiffGenerateListener() {
                                    @Override
                                    public void onTiffGenerated() {
                                        Uri fileUri;
                                        // Shares every file present in TiffFinal, in page order.
                                        File dirFile = new File(getApplicationContext().getFilesDir().toString() + "/TiffFinal/");
                                        File[] files = tiffFilesInPageOrder(dirFile);
                                        List<String> filePaths = new ArrayList<String>();
                                        for (File file : files) {
                                            filePaths.add(file.getAbsolutePath());
                                        }
                                        if (files != null) {
                                            for (int i = 0; i < files.length; i++) {
                                                File file = files[i];
                                                String f = file.getName();
                                                fileUri = FileProvider.getUriForFile(getApplicationContext(), getApplicationContext().getApplicationContext().getPackageName() + ".provider", file);
                                                fileUris.add(fileUri);
                                            }
                                        }
                                        share_intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, fileUris);
                                        share_intent.setType("image/*");
                                        startActivity(Intent.createChooser(share_intent, "Share images to.."));
                                        overridePendingTransition(R.anim.enter_from_right, R.anim.exit_to_left);
                                    }
                                });
                            }
                        }
                        // Logged and tracked as soon as the tap is handled, before any
                        // asynchronous sharing has finished.
                        VolleyCalls.printLog(getApplicationContext(), logsUrl, createJson("MOBILE_APP_ANDROID_OPEN_WITH"));

                        Analytics.trackEvent("MOBILE_APP_ANDROID_OPEN_WITH", createHashMap());

                        isLocked = false;
                    }
                } else
                {
                    // prepareNoNetworkDialog must build noNetworkDialog before show() is called on
                    // it.
                    prepareNoNetworkDialog();
                    noNetworkDialog.show();

                    WindowManager.LayoutParams lWindowParams = new WindowManager.LayoutParams();
                    lWindowParams.copyFrom(noNetworkDialog.getWindow().getAttributes());

                    noNetworkDialog.getWindow().setAttributes(lWindowParams);
                    noNetworkDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

                    noNetworkDialog.findViewById(R.id.okTextView).setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View view)
                        {
                            noNetworkDialog.dismiss();
                        }
                    });
                }
            }
        });

        dialog.findViewById(R.id.emailLinearLayout).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Final and assigned once, so the save listener below can capture the same bytes.
                final byte[] data;

                try
                {
                    // Marks the email action as not coming from the upload-to-Pelledex row.
                    ClickedOnPelledex = "No";
                    if (Utils.isNetworkAvailable(PreviewViewPager.this))
                    {
                        if(docType.equals("PDF"))
                        {
                            if(filterMode == 0)
                            {
                                // Final so the UI-thread runnable and the PDF callback can both
                                // reach it.
                                final RelativeLayout progressBarRelativeLayout = (RelativeLayout) dialog.findViewById(R.id.progressBarRelativeLayout);

                                Utils.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        progressBarRelativeLayout.setVisibility(View.VISIBLE);
                                        progressBarRelativeLayout.setEnabled(false);
                                    }
                                });
                                // Reset before TIFF generation, so this run counts pages from
                                // zero.
                                addedPageCount = 0;
                                mUploadedBlobNames.clear();

                                generateTiffFilesForUpload(new TiffGenerateListener() {
                                    @Override
                                    public void onTiffGenerated() {
                                        createPDFFromTiff(new PDFFromTiffCreatedListener() {
                                            @Override
                                            public void onPDFFromTiffCreated() {
                                                // Read before the share intent starts, and captured
                                                // so the workspace upload can reuse the same bytes.
                                                final byte[] bytesArray = convertPDFToByteArray();
                                                try {
                                                    progressBarRelativeLayout.setVisibility(View.GONE);
                                                    File attachfile = new File(getApplicationContext().getFilesDir() + "/" + "Pelledex365/" + "E365Capture.pdf");
                                                    Uri uri = FileProvider.getUriForFile(getApplicationContext(), "com.pelledex.pelledex365.provider", attachfile);

                                                    Intent share_intent = new Intent(Intent.ACTION_SEND);
                                                    share_intent.setType("image/*");
                                                    // The grant flags let the receiving app open the
                                                    // content URI from this app's provider.
                                                    share_intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                                    share_intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                                                    share_intent.putExtra(Intent.EXTRA_STREAM, uri);
                                                    share_intent.putExtra(Intent.EXTRA_TEXT, getResources().getString(R.string.versionInEmailBody) + "");
                                                    share_intent.putExtra(Intent.EXTRA_SUBJECT, "Pelledex 365 Mobile Android");
                                                    // setPackage limits the intent to Gmail.
                                                    // resolveActivity returns null when Gmail is not
                                                    // installed, so a toast is shown instead of an
                                                    // ActivityNotFoundException.
                                                    share_intent.setPackage("com.google.android.gm");
                                                    if (share_intent.resolveActivity(getPackageManager()) != null) {
                                                        startActivity(share_intent);
                                                        overridePendingTransition(R.anim.enter_from_right, R.anim.exit_to_left);
                                                    } else {
                                                        Toast.makeText(PreviewViewPager.this, "Gmail App is not installed", Toast.LENGTH_SHORT).show();
                                                    }

                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }
                                                // accessToken is the field. An empty string means no
                                                // login, and the workspace upload is skipped.
                                                if (!accessToken.equals("")) {
                                                    // "auto" uploads without asking and "ask" shows the
                                                    // prompt. Any other value uploads nothing.
                                                    if (pelledexUpdateState.equals("auto")) {

                                                        VolleyCalls.uploadToMyWorkspace(getApplicationContext(), uploadToWorkspaceURL, bytesArray, accessToken, getString(R.string.captureFileName), "PDF", new PelledexUploadListener() {
                                                            @Override
                                                            public void onPelledexUploadCompleted() {
                                                                VolleyCalls.printLog(getApplicationContext(), logsUrl, createJson("MOBILE_APP_ANDROID_UPLOAD_TO_MYWORKSPACE"));
                                                                Analytics.trackEvent("MOBILE_APP_ANDROID_UPLOAD_TO_MYWORKSPACE", createHashMap());
                                                            }
                                                        });
                                                    } else if (pelledexUpdateState.equals("ask")) {

                                                        TextView tvquestion = (TextView) dialogAskUploadToPelledex.findViewById(R.id.textView11);
                                                        TextView tvcancel2 = (TextView) dialogAskUploadToPelledex.findViewById(R.id.cancelTextView);
                                                        TextView tvsave2 = (TextView) dialogAskUploadToPelledex.findViewById(R.id.saveTextView);
                                                        Typeface type2 = Typeface.createFromAsset(getAssets(), "FiraSans-Book.otf");
                                                        tvquestion.setTypeface(type2);
                                                        tvcancel2.setTypeface(type2);
                                                        tvsave2.setTypeface(type2);

                                                        dialogAskUploadToPelledex.show();

                                                        dialogAskUploadToPelledex.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

                                                        dialogAskUploadToPelledex.setCanceledOnTouchOutside(false);

                                                        // Listeners are set again on every prompt, and each
                                                        // call replaces the previous listener on the same
                                                        // view.
                                                        dialogAskUploadToPelledex.findViewById(R.id.saveTextView).setOnClickListener(new View.OnClickListener() {
                                                            @Override
                                                            public void onClick(View view) {
                                                                // The static page counter starts from zero for this
                                                                // upload.
                                                                mUploadedPageCount = 0;
                                                                dialogAskUploadToPelledex.dismiss();
                                                                dialogprogress = new Dialog(PreviewViewPager.this);
                                                                showProgress(dialogprogress);
                                                                CircleProgressView mCircleProgressView = (CircleProgressView) dialogprogress.findViewById(R.id.circle_progress_view);
                                                                animationPelledex(mCircleProgressView);
                                                                VolleyCalls.uploadToMyWorkspace(getApplicationContext(), uploadToWorkspaceURL, bytesArray, accessToken, getString(R.string.captureFileName), "PDF", new PelledexUploadListener() {
                                                                    @Override
                                                                    public void onPelledexUploadCompleted() {
                                                                        // The done layout shows for one second, then the
                                                                        // Timer thread dismisses the dialog.
                                                                        dialogprogress.setContentView(R.layout.done);
                                                                        final Timer t = new Timer();
                                                                        t.schedule(new TimerTask() {
                                                                                       @Override
                                                                                       public void run() {
                                                                                           dialogprogress.dismiss();// when the task active then close the dialog
                                                                                           t.cancel(); // also stop the timer thread
                                                                                       }
                                                                                   },
                                                                                1000);

                                                                        VolleyCalls.printLog(getApplicationContext(), logsUrl, createJson("MOBILE_APP_ANDROID_UPLOAD_TO_MYWORKSPACE"));
                                                                        Analytics.trackEvent("MOBILE_APP_ANDROID_UPLOAD_TO_MYWORKSPACE", createHashMap());
                                                                    }
                                                                });
                                                            }
                                                        });
                                                        dialogAskUploadToPelledex.findViewById(R.id.cancelTextView).setOnClickListener(new View.OnClickListener() {
                                                            @Override
                                                            public void onClick(View view) {
                                                                dialogAskUploadToPelledex.dismiss();
                                                            }
                                                        });
                                                    }
                                                }
                                            }
                                        });
                                    }
                                });
                            }else {

                                CreatePDF.createPdfFile(getApplicationContext());
                                // Written and read before the share intent, so the workspace
                                // upload below sends the same PDF that was shared.
                                data = convertPDFToByteArray();
                                try {
                                    File attachfile = new File(getApplicationContext().getFilesDir() + "/Pelledex365/" + "E365Capture.pdf");
                                    Uri uri = FileProvider.getUriForFile(getApplicationContext(), "com.pelledex.pelledex365.provider", attachfile);

                                    final Intent share_intent = new Intent(Intent.ACTION_SEND);
                                    share_intent.setType("image/*");
                                    share_intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                    share_intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                                    share_intent.putExtra(Intent.EXTRA_STREAM, uri);
                                    share_intent.putExtra(Intent.EXTRA_SUBJECT, "Pelledex 365 Mobile Android");
                                    share_intent.putExtra(Intent.EXTRA_TEXT, getResources().getString(R.string.versionInEmailBody) + "");
                                    share_intent.setPackage("com.google.android.gm");
                                    if (share_intent.resolveActivity(getPackageManager()) != null) {
                                        startActivity(share_intent);
                                        overridePendingTransition(R.anim.enter_from_right, R.anim.exit_to_left);
                                    } else {
                                        Toast.makeText(PreviewViewPager.this, "Gmail App is not installed", Toast.LENGTH_SHORT).show();
                                    }
                                } catch (final Exception e) {
                                    e.printStackTrace();
                                }

                                // Same rule as in the TIFF path: only a non-empty token triggers
                                // any workspace upload.
                                if (!accessToken.equals("")) {

                                    if (pelledexUpdateState.equals("auto")) {

                                        VolleyCalls.uploadToMyWorkspace(getApplicationContext(), uploadToWorkspaceURL, data, accessToken, getString(R.string.captureFileName), "PDF", new PelledexUploadListener() {
                                            @Override
                                            public void onPelledexUploadCompleted() {
                                                VolleyCalls.printLog(getApplicationContext(), logsUrl, createJson("MOBILE_APP_ANDROID_UPLOAD_TO_MYWORKSPACE"));
                                                Analytics.trackEvent("MOBILE_APP_ANDROID_UPLOAD_TO_MYWORKSPACE", createHashMap());
                                            }
                                        });

                                    } else if (pelledexUpdateState.equals("ask")) {

                                        TextView tvquestion = (TextView) dialogAskUploadToPelledex.findViewById(R.id.textView11);
                                        TextView tvcancel2 = (TextView) dialogAskUploadToPelledex.findViewById(R.id.cancelTextView);
                                        TextView tvsave2 = (TextView) dialogAskUploadToPelledex.findViewById(R.id.saveTextView);
                                        Typeface type2 = Typeface.createFromAsset(getAssets(), "FiraSans-Book.otf");
                                        tvquestion.setTypeface(type2);
                                        tvcancel2.setTypeface(type2);
                                        tvsave2.setTypeface(type2);

                                        dialogAskUploadToPelledex.show();

                                        dialogAskUploadToPelledex.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

                                        dialogAskUploadToPelledex.setCanceledOnTouchOutside(false);

                                        dialogAskUploadToPelledex.findViewById(R.id.saveTextView).setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View view) {
                                                mUploadedPageCount = 0;
                                                dialogAskUploadToPelledex.dismiss();
                                                dialogprogress = new Dialog(PreviewViewPager.this);
                                                showProgress(dialogprogress);
                                                CircleProgressView mCircleProgressView = (CircleProgressView) dialogprogress.findViewById(R.id.circle_progress_view);
                                                animationPelledex(mCircleProgressView);
                                                // Captures data, which is final and holds the bytes
                                                // read before the share intent.
                                                VolleyCalls.uploadToMyWorkspace(getApplicationContext(), uploadToWorkspaceURL, data, accessToken, getString(R.string.captureFileName), "PDF", new PelledexUploadListener() {
                                                    @Override
                                                    public void onPelledexUploadCompleted() {
                                                        dialogprogress.setContentView(R.layout.done);
                                                        final Timer t = new Timer();
                                                        t.schedule(new TimerTask() {
                                                                       @Override
                                                                       public void run() {
                                                                           dialogprogress.dismiss();// when the task active then close the dialog
                                                                           t.cancel(); // also stop the timer thread
                                                                       }
                                                                   },
                                                                1000);

                                                        VolleyCalls.printLog(getApplicationContext(), logsUrl, createJson("MOBILE_APP_ANDROID_UPLOAD_TO_MYWORKSPACE"));
                                                        Analytics.trackEvent("MOBILE_APP_ANDROID_UPLOAD_TO_MYWORKSPACE", createHashMap());
                                                    }
                                                });
                                            }
                                        });
                                        dialogAskUploadToPelledex.findViewById(R.id.cancelTextView).setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View view) {
                                                dialogAskUploadToPelledex.dismiss();
                                            }
                                        });
                                    }
                                }
                            }
                        } else
                        {
                            // A non-zero filterMode shares the page image files directly. A
                            // filterMode of 0 shares the generated TIFFs.
                            if(filterMode != 0)
                            {
                                Intent share_intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
                                share_intent.setType("image/*");
                                ArrayList<Uri> fileUris = new ArrayList();
                                Uri fileUri;
                                for (E365Image e365Image : BitmapUtils.captureOriginalImagePathsList) {
                                    File pictureFile = new File(e365Image.getFinalImagePath());
                                    fileUri = FileProvider.getUriForFile(getApplicationContext(), getApplicationContext().getApplicationContext().getPackageName() + ".provider", pictureFile);
                                    fileUris.add(fileUri);
                                }
                                share_intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, fileUris);
                                share_intent.putExtra(Intent.EXTRA_SUBJECT, "Pelledex 365 Mobile Android");
                                share_intent.putExtra(Intent.EXTRA_TEXT, getResources().getString(R.string.versionInEmailBody) + "");
                                // Only Gmail is targeted; without it a toast is shown and the
                                // workspace upload below still runs.
                                share_intent.setPackage("com.google.android.gm");
                                if (share_intent.resolveActivity(getPackageManager()) != null) {
                                    startActivity(share_intent);
                                    overridePendingTransition(R.anim.enter_from_right, R.anim.exit_to_left);
                                } else {
                                    Toast.makeText(PreviewViewPager.this, "Gmail App is not installed", Toast.LENGTH_SHORT).show();
                                }

                                if (!accessToken.equals("")) {

                                    if (pelledexUpdateState.equals("auto")) {
                                        // Cleared before uploadToMyWorkspace, so blob names from
                                        // an earlier run are not mixed into this one.
                                        mUploadedBlobNames.clear();
                                        mUploadedPageCount = 0;
                                        uploadToMyWorkspace(accessToken);

                                    } else if (pelledexUpdateState.equals("ask")) {
                                        TextView tvquestion = (TextView) dialogAskUploadToPelledex.findViewById(R.id.textView11);
                                        TextView tvcancel2 = (TextView) dialogAskUploadToPelledex.findViewById(R.id.cancelTextView);
                                        TextView tvsave2 = (TextView) dialogAskUploadToPelledex.findViewById(R.id.saveTextView);
                                        Typeface type2 = Typeface.createFromAsset(getAssets(), "FiraSans-Book.otf");
                                        tvquestion.setTypeface(type2);
                                        tvcancel2.setTypeface(type2);
                                        tvsave2.setTypeface(type2);


                                        dialogAskUploadToPelledex.show();

                                        dialogAskUploadToPelledex.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

                                        dialogAskUploadToPelledex.setCanceledOnTouchOutside(false);

                                        dialogAskUploadToPelledex.findViewById(R.id.saveTextView).setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View view) {
                                                // The prompt is closed and the progress dialog is
                                                // assigned before uploadToMyWorkspace starts.
                                                dialogAskUploadToPelledex.dismiss();
                                                dialogprogress = new Dialog(PreviewViewPager.this);
                                                showProgress(dialogprogress);
                                                CircleProgressView mCircleProgressView = (CircleProgressView) dialogprogress.findViewById(R.id.circle_progress_view);
                                                animationPelledex(mCircleProgressView);

                                                // Both the blob list and the static page counter
                                                // start empty for this upload.
                                                mUploadedBlobNames.clear();
                                                mUploadedPageCount = 0;
                                                uploadToMyWorkspace(accessToken);

                                            }
                                        });
                                        dialogAskUploadToPelledex.findViewById(R.id.cancelTextView).setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View view) {
                                                dialogAskUploadToPelledex.dismiss();
                                            }
                                        });
                                    }

                                }
                            }else
                            {
                                // Final so the TIFF callback can fill and send the intent after
                                // generation completes.
                                final Intent share_intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
                                share_intent.setType("image/*");
                                final ArrayList<Uri> fileUris = new ArrayList();
                                generateTiffFilesForUpload(new TiffGenerateListener() {
                                    @Override
                                    public void onTiffGenerated() {
                                        Uri fileUri;
                                        File dirFile = new File(getApplicationContext().getFilesDir().toString() + "/TiffFinal/");
                                        File[] files = tiffFilesInPageOrder(dirFile);
                                        List<String> filePaths = new ArrayList<String>();
                                        for (File file : files) {
                                            filePaths.add(file.getAbsolutePath());
                                        }
                                        if (files != null) {
                                            File file;
                                            for (int i = 0; i < files.length; i++) {
                                                file = files[i];
                                                fileUri = FileProvider.getUriForFile(getApplicationContext(), getApplicationContext().getApplicationContext().getPackageName() + ".provider", file);
                                                fileUris.add(fileUri);
                                            }
                                        }
                                        share_intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, fileUris);
                                        share_intent.putExtra(Intent.EXTRA_SUBJECT, "Pelledex 365 Mobile Android");
                                        share_intent.putExtra(Intent.EXTRA_TEXT, getResources().getString(R.string.versionInEmailBody) + "");
                                        share_intent.setPackage("com.google.android.gm");

                                        if (share_intent.resolveActivity(getPackageManager()) != null) {
                                            startActivity(share_intent);
                                            overridePendingTransition(R.anim.enter_from_right, R.anim.exit_to_left);
                                        } else {
                                            Toast.makeText(PreviewViewPager.this, "Gmail App is not installed", Toast.LENGTH_SHORT).show();
                                        }

                                        // Evaluated only after the TIFFs exist and the share
                                        // intent has been started.
                                        if (!accessToken.equals("")) {

                                            if (pelledexUpdateState.equals("auto")) {
                                                mUploadedBlobNames.clear();
                                                mUploadedPageCount = 0;
                                                uploadToMyWorkspace(accessToken);

                                            } else if (pelledexUpdateState.equals("ask")) {
                                                TextView tvquestion = (TextView) dialogAskUploadToPelledex.findViewById(R.id.textView11);
                                                TextView tvcancel2 = (TextView) dialogAskUploadToPelledex.findViewById(R.id.cancelTextView);
                                                TextView tvsave2 = (TextView) dialogAskUploadToPelledex.findViewById(R.id.saveTextView);
                                                Typeface type2 = Typeface.createFromAsset(getAssets(), "FiraSans-Book.otf");
                                                tvquestion.setTypeface(type2);
                                                tvcancel2.setTypeface(type2);
                                                tvsave2.setTypeface(type2);


                                                dialogAskUploadToPelledex.show();

                                                dialogAskUploadToPelledex.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

                                                dialogAskUploadToPelledex.setCanceledOnTouchOutside(false);

                                                dialogAskUploadToPelledex.findViewById(R.id.saveTextView).setOnClickListener(new View.OnClickListener() {
                                                    @Override
                                                    public void onClick(View view) {
                                                        dialogAskUploadToPelledex.dismiss();
                                                        dialogprogress = new Dialog(PreviewViewPager.this);
                                                        showProgress(dialogprogress);
                                                        CircleProgressView mCircleProgressView = (CircleProgressView) dialogprogress.findViewById(R.id.circle_progress_view);
                                                        animationPelledex(mCircleProgressView);

                                                        mUploadedBlobNames.clear();
                                                        mUploadedPageCount = 0;
                                                        uploadToMyWorkspace(accessToken);

                                                    }
                                                });
                                                dialogAskUploadToPelledex.findViewById(R.id.cancelTextView).setOnClickListener(new View.OnClickListener() {
                                                    @Override
                                                    public void onClick(View view) {
                                                        dialogAskUploadToPelledex.dismiss();
                                                    }
                                                });
                                            }
                                        }
                                    }
                                });
                            }
                        }

                        // Logged and tracked on every tap with network, even if the send later
                        // fails.
                        VolleyCalls.printLog(getApplicationContext(), logsUrl, createJson("MOBILE_APP_ANDROID_SEND_AS_EMAIL"));

                        Analytics.trackEvent("MOBILE_APP_ANDROID_SEND_AS_EMAIL", createHashMap());
                    } else
                    {
                        prepareNoNetworkDialog();
                        noNetworkDialog.show();

                        WindowManager.LayoutParams lWindowParams = new WindowManager.LayoutParams();
                        lWindowParams.copyFrom(noNetworkDialog.getWindow().getAttributes());

                        noNetworkDialog.getWindow().setAttributes(lWindowParams);
                        noNetworkDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

                        noNetworkDialog.findViewById(R.id.okTextView).setOnClickListener(new View.OnClickListener()
                        {
                            @Override
                            public void onClick(View view)
                            {
                                noNetworkDialog.dismiss();
                            }
                        });
                    }
                } catch (Exception e)
                {
                    // Covers only code that runs during this tap. Exceptions inside the TIFF, PDF
                    // or upload callbacks happen later and are not caught here.
                    e.printStackTrace();
                }
            }
        });

        dialog.findViewById(R.id.outlookLinearLayout).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The Outlook action is never treated as an Pelledex upload.
                ClickedOnPelledex = "No";
                if (Utils.isNetworkAvailable(getApplicationContext()))
                {
                    // An empty stored address means no account yet. The add-account dialog
                    // collects one before any attach is attempted.
                    if (emailAdress.equals(""))
                    {
                        addNewOutlookAccount = new Dialog(PreviewViewPager.this);
                        addNewOutlookAccount.setContentView(R.layout.addoutlookaccount);
                        addNewOutlookAccount.show();

                        WindowManager.LayoutParams lWindowParams = new WindowManager.LayoutParams();
                        lWindowParams.copyFrom(addNewOutlookAccount.getWindow().getAttributes());

                        addNewOutlookAccount.getWindow().setAttributes(lWindowParams);
                        addNewOutlookAccount.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                        addNewOutlookAccount.setCanceledOnTouchOutside(false);

                        addNewOutlookAccount.findViewById(R.id.closeTextView).setOnClickListener(new View.OnClickListener()
                        {
                            @Override
                            public void onClick(View view)
                            {
                                addNewOutlookAccount.dismiss();
                                // Closing the add-account dialog also closes the actions dialog,
                                // while the back control below closes only the add-account dialog.
                                dialog.dismiss();
                            }
                        });

                        addNewOutlookAccount.findViewById(R.id.backImageView).setOnClickListener(new View.OnClickListener()
                        {
                            @Override
                            public void onClick(View view)
                            {
                                addNewOutlookAccount.dismiss();
                            }
                        });

                        addNewOutlookAccount.findViewById(R.id.addTextView).setOnClickListener(new View.OnClickListener()
                        {
                            @Override
                            public void onClick(View view)
                            {
                                EditText etEmailID = (EditText) addNewOutlookAccount.findViewById(R.id.outlookEmailEditText);

                                // Lower-cased once, and the same lower-case form is validated,
                                // stored in preferences and placed in the query string.
                                String inputEmail = etEmailID.getText().toString().toLowerCase();

                                if (!etEmailID.equals("") && isValidEmail(inputEmail))
                                {
                                    SharedPreferences sp = getApplicationContext().getSharedPreferences(getString(R.string.pref_file_name), Context.MODE_PRIVATE);
                                    SharedPreferences.Editor editor = sp.edit();
                                    editor.putString(getString(R.string.email_address), etEmailID.getText().toString().toLowerCase());
                                    // commit() writes synchronously, so the address is saved
                                    // before the user check and the re-registration thread start.
                                    editor.commit();

                                    emailAdress = etEmailID.getText().toString().toLowerCase();
                                    // Records that the address was just entered from this dialog.
                                    isDirectOutlookUpload = true;
                                    previousDocType = docType;

                                    // Shows the spinner on the Outlook row until the user check
                                    // reports back.
                                    dialog.findViewById(R.id.outlookNextImageView).setVisibility(View.INVISIBLE);
                                    dialog.findViewById(R.id.spingif).setVisibility(View.VISIBLE);


                                    String urlUserExists =USER_EXIST_CHECK_URL+"?email="+Uri.encode(emailAdress);

                                    if (Utils.isNetworkAvailable(PreviewViewPager.this))
                                    {
                                        VolleyCalls.isUserExists(getApplicationContext(),urlUserExists,onGetUserCompleteListener);
                                    }

                                    // re-register with the notification hub if a registration already exists
                                    Thread thread = new Thread(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            // Runs on its own thread because NotificationHub calls
                                            // do network I/O, which Android rejects on the UI
                                            // thread.
                                            try
                                            {
                                                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                                                SharedPreferences.Editor editor = prefs.edit();

                                                String NH_REGISTRATION_ID = "registrationID";
                                                String registrationID = prefs.getString(NH_REGISTRATION_ID, null);

                                                if (registrationID != null)
                                                {
                                                    String connectionString = NotificationSettings.HubListenConnectionString;
                                                    NotificationHub hub = new NotificationHub(NotificationSettings.HubName, connectionString, getApplicationContext());
                                                    // If unregister throws, control jumps to the catch
                                                    // before the stored ID is removed, so the old
                                                    // registration ID stays in preferences and
                                                    // re-registration is skipped.
                                                    hub.unregister();

                                                    // Removed only after unregister returns, so
                                                    // preferences never lose an ID that is still
                                                    // registered.
                                                    editor.remove(NH_REGISTRATION_ID);
                                                    editor.commit();

                                                    NotificationsManager.handleNotifications(PreviewViewPager.this, NotificationSettings.SenderId, PushNotificationHandler.class);
                                                    // Registration happens after the old ID is removed,
                                                    // so the next stored ID belongs to the new
                                                    // registration.
                                                    registerWithNotificationHubs();
                                                }
                                            } catch (Exception e)
                                            {
                                                e.printStackTrace();
                                            }
                                        }
                                    });

                                    thread.start();
                                    // The add-account dialog closes at once; it does not wait for
                                    // the user check or the re-registration thread.
                                    addNewOutlookAccount.dismiss();
                                } else
                                {
                                    prepareEmailInvalidDialog();
                                    dialogEmailInvalid.show();

                                    WindowManager.LayoutParams lWindowParams = new WindowManager.LayoutParams();
                                    lWindowParams.copyFrom(dialogEmailInvalid.getWindow().getAttributes());

                                    dialogEmailInvalid.getWindow().setAttributes(lWindowParams);
                                    dialogEmailInvalid.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));


                                    dialogEmailInvalid.findViewById(R.id.okTextView).setOnClickListener(new View.OnClickListener()
                                    {
                                        @Override
                                        public void onClick(View view)
                                        {

                                            dialogEmailInvalid.dismiss();
                                        }
                                    });
                                }
                            }
                        });
                    } else
                    {
                        // statusUserExist is an instance field that stays false until something
                        // sets it. availabilityStatus is static and keeps its last value across
                        // instances of this activity. If either is false, the user goes to
                        // OutlookOneStepMore instead of attaching.
                        if (statusUserExist)
                        {
                            if (availabilityStatus)
                            {
                                // The static page counter and the blob name list start empty
                                // before attaching.
                                mUploadedPageCount = 0;
                                mUploadedBlobNames.clear();
                                int x,y;
                                // The notification update is sent before the progress dialog
                                // appears and before attachToOutlookPlugin runs.
                                VolleyCalls.sendNotificationUpdate(PreviewViewPager.this, notificationUpdate, emailAdress, getString(R.string.Attaching));

                                dialogprogress = new Dialog(PreviewViewPager.this);
                                showProgress(dialogprogress);

                                // random starting progress between 10 and 29
                                x =10;y = 20;
                                Random r = new Random();
                                int ran = r.nextInt(y) + x;
                                // Kept in a field so the starting value, between 10 and 29, is
                                // known after this handler returns.
                                randstart = ran;

                                CircleProgressView mCircleProgressView = (CircleProgressView) dialogprogress.findViewById(R.id.circle_progress_view);
                                mCircleProgressView.setProgress(randstart);

                                mUploadedPageCount = 0;
                                attachToOutlookPlugin();
                            } else
                            {
                                Intent intent = new Intent(getApplicationContext(), OutlookOneStepMore.class);
                                startActivity(intent);
                                overridePendingTransition(R.anim.enter_from_right,R.anim.exit_to_left);
                            }
                        } else
                        {
                            Intent intent = new Intent(getApplicationContext(), OutlookOneStepMore.class);
                            startActivity(intent);
                            overridePendingTransition(R.anim.enter_from_right,R.anim.exit_to_left);
                        }
                    }
                } else
                {
                    prepareNoNetworkDialog();
                    noNetworkDialog.show();

                    WindowManager.LayoutParams lWindowParams = new WindowManager.LayoutParams();
                    lWindowParams.copyFrom(noNetworkDialog.getWindow().getAttributes());

                    noNetworkDialog.getWindow().setAttributes(lWindowParams);
                    noNetworkDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

                    noNetworkDialog.findViewById(R.id.okTextView).setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View view)
                        {

                            noNetworkDialog.dismiss();
                        }
                    });
                }
            }
        });

        dialog.findViewById(R.id.uploadPelledexLinearLayout).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Marks this flow as coming from the upload-to-Pelledex row; the other actions set
                // "No".
                ClickedOnPelledex = "Yes";
                if (Utils.isNetworkAvailable(getApplicationContext()))
                {
                    SharedPreferences sharedpreferences = getApplicationContext().getSharedPreferences(getString(R.string.pref_file_name), Context.MODE_PRIVATE);
                    // This local hides the accessToken field. It is read from preferences on every
                    // tap, so a login completed after the dialog was built is seen here. An empty
                    // value sends the user to the login screen.
                    String accessToken = sharedpreferences.getString(getString(R.string.accesstoken), "");

                    if (!accessToken.equals(""))
                    {
                        prepareSelectPelledexSendTypeDialog();
                        selectSendPelledexTypeDialog.show();
                    } else
                    {
                        Intent in = new Intent(getApplicationContext(), PelledexLoginActivity.class);
                        // The current docType is passed along, so the login screen knows which
                        // format was selected.
                        in.putExtra("DocType", docType);
                        startActivity(in);
                        overridePendingTransition(R.anim.enter_from_right, R.anim.exit_to_left);
                    }
                } else
                {
                    prepareNoNetworkDialog();
                    noNetworkDialog.show();
                    WindowManager.LayoutParams lWindowParams = new WindowManager.LayoutParams();
                    lWindowParams.copyFrom(noNetworkDialog.getWindow().getAttributes());

                    noNetworkDialog.getWindow().setAttributes(lWindowParams);
                    noNetworkDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                    noNetworkDialog.findViewById(R.id.okTextView).setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View view)
                        {
                            noNetworkDialog.dismiss();
                        }
                    });
                }
            }
        });

        final TextView tvpdf = (TextView) dialog.findViewById(R.id.pdfTextView);
        final TextView tvimg = (TextView) dialog.findViewById(R.id.imageTextView);
        tvpdf.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                tvpdf.setBackgroundResource(R.drawable.rectangle_round_corners_left);
                tvimg.setBackgroundResource(R.drawable.rectangle_notselected_right);
                tvpdf.setTextColor(Color.parseColor("#dfdfdf"));
                tvimg.setTextColor(Color.parseColor("#1890cf"));
                // docType is the only state changed here. Every action reads it at tap time, so
                // switching the toggle affects the next action only.
                docType = "PDF";
            }
        });

        tvimg.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                tvpdf.setBackgroundResource(R.drawable.rectangle_notselected_left);
                tvimg.setBackgroundResource(R.drawable.rectangle_round_corners_right);
                tvpdf.setTextColor(Color.parseColor("#1890cf"));
                tvimg.setTextColor(Color.parseColor("#dfdfdf"));
                // Any value other than "PDF" takes the image branches in every action.
                docType = "Image";
            }
        });

        // A view keeps only its latest click listener, so this one replaces the close handler
        // registered earlier in this method on the same closeTextView.
        dialog.findViewById(R.id.closeTextView).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                dialog.dismiss();
            }
        });
    }

    //methods for image catogorizations
    private List<List<E365Image>> getE365ImagesWithOrWithoutTags() {
        List<List<E365Image>> e365ImageList = new ArrayList<>();
        List<E365Image> imagesWithOutTags = new ArrayList<>();
        List<E365Image> imagesWithTags = new ArrayList<>();
        for (E365Image e365Image : BitmapUtils.captureOriginalImagePathsList) {
            if (e365Image.getTags() == null || e365Image.getTags().equals("")) {
                imagesWithOutTags.add(e365Image);
            } else {
                imagesWithTags.add(e365Image);
            }
        }
        e365ImageList.add(0, imagesWithOutTags);
        e365ImageList.add(1, imagesWithTags);

        return e365ImageList;
    }


    private boolean doAllCapturesHaveTags() {
        int tagsCount = 0;
        for (E365Image e365Image : BitmapUtils.captureOriginalImagePathsList) {
            if (e365Image.tags != null) {
                if (!e365Image.getTags().equals("")) {
                    tagsCount++;
                }
            }
        }
        return tagsCount == BitmapUtils.captureOriginalImagePathsList.size();
    }


    public void generateTiffFilesForUpload(final TiffGenerateListener tiffGenerateListener) {

        new AsyncTask<TiffGenerateListener, Void, Void>() {
            @Override
            protected Void doInBackground(TiffGenerateListener... params) {
                File newDirForTiff = new File(getFilesDir() + "/TiffFinal");
                if (!newDirForTiff.exists()) {
                    newDirForTiff.mkdir();
                } else {
                    try {
                        FileUtils.deleteDirectory(newDirForTiff);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    newDirForTiff.mkdir();
                }
                int i = 0;
                for (E365Image e365Image : BitmapUtils.captureOriginalImagePathsList) {
                    Bitmap bitmap = BitmapFactory.decodeFile(e365Image.getFinalImagePath().toString());

                    String tiffImageName = "AndroidTiff" + i++ + ".tiff";
                    File destination = new File(newDirForTiff.getPath(), tiffImageName);

                    OpencvUtil opencvUtil = new OpencvUtil();
                    int angleOfRotation;
                    angleOfRotation = BitmapUtils.angleOfExifRotatoin(BitmapUtils
                            .getExifRotation(e365Image.getFinalImagePath()));
                    if (angleOfRotation == 90) {
                        angleOfRotation = -90;
                    } else if (angleOfRotation == 270) {
                        angleOfRotation = 90;
                    }

                    opencvUtil.applyCompression(bitmap, destination.getAbsolutePath(), angleOfRotation);
                }

                return null;
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();

            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                tiffGenerateListener.onTiffGenerated();
            }
        }.execute(tiffGenerateListener);
    }

    /** The TIFFs generateTiffFilesForUpload wrote to dirFile, in page order: page i's is AndroidTiff<i>.tiff. */
    private File[] tiffFilesInPageOrder(File dirFile) {
        File[] files = dirFile.listFiles();
        for (int i = 0; i < files.length; i++) {
            files[i] = new File(dirFile, "AndroidTiff" + i + ".tiff");
        }
        return files;
    }

    private void createPDFFromTiff(final PDFFromTiffCreatedListener pdfFromTiffCreatedListener) {
        String imgLoc = "AndroidTiff" + addedPageCount + ".tiff";

        final String pathOfFile = this.getApplicationContext().getFilesDir().getAbsolutePath().toString() + "/TiffFinal/" + imgLoc;
        File file = new File(pathOfFile);
        // Read the file
        byte[] fileData = new byte[(int) file.length()];
        DataInputStream dataInputStream = null;
        try {
            dataInputStream = new DataInputStream(new FileInputStream(file));
            dataInputStream.read(fileData);
            dataInputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        String guid = "Android365" + UUID.randomUUID().toString().replace("-", "") + ".tiff";
        new BlobUploadAsyncTask(fileData, new BlobUploadListener() {
            @Override
            public void onBlobUploadCompleted(String blobName) {
                addedPageCount++;
                mUploadedBlobNames.add(blobName);
                if (addedPageCount < mViewPager.getAdapter().getCount()) {
                    createPDFFromTiff(pdfFromTiffCreatedListener);
                } else {
                    String blobNames = "";
                    int fileNumber = 1;
                    String fileNamePrefix = getString(R.string.fileNameImages);
                    String fileNames = "";
                    for (String str : mUploadedBlobNames) {
                        if (blobNames.equals("")) {
                            blobNames = str;
                            fileNames = fileNamePrefix + fileNumber++ + ".tiff";
                        } else {
                            blobNames = blobNames + "," + str;
                            fileNames = fileNames + "," + fileNamePrefix + fileNumber++ + ".tiff";
                        }
                    }
                    JSONObject requestBody = new JSONObject();

                    JSONObject jsonObject = new JSONObject();
                    try {

                        requestBody.put("ImagesType", "tiff");
                        requestBody.put("BlobNames", blobNames);

                        jsonObject.put("Task", "PDF-CREATION");
                        jsonObject.put("TaskBody", requestBody);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    VolleyCalls.getPDF(getApplicationContext(), createPDFURL, jsonObject, new GetCreatedPDFListener() {
                        @Override
                        public void onPDFReceive(String pdfStringEncoded) {
                            String filesDirectoryPath = getApplicationContext().getFilesDir().toString();
                            File pdfFileFolder = new File(filesDirectoryPath + "/Pelledex365");

                            if (!pdfFileFolder.exists()) {
                                pdfFileFolder.mkdirs();
                            } else {
                                pdfFileFolder.delete();
                                pdfFileFolder.mkdir();
                            }
                            String pdfFileName = filesDirectoryPath + "/Pelledex365" + "/E365Capture" + ".pdf";
                            try {
                                File pdfFileToWrite = new File(pdfFileName);
                                byte[] pdfAsBytes = Base64.decode(pdfStringEncoded, Base64.DEFAULT);
                                FileOutputStream fileOutputStream = new FileOutputStream(pdfFileToWrite, false);
                                fileOutputStream.write(pdfAsBytes);
                                fileOutputStream.flush();
                                fileOutputStream.close();
                                pdfFromTiffCreatedListener.onPDFFromTiffCreated();
                            } catch (FileNotFoundException e) {
                                e.printStackTrace();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }


                    });

                }
            }
        }).execute(guid);
    }


    private void uploadTiffToBlob(final TiffUploadedToBlobListener tiffUploadedToBlobListener) {
        String imgLoc = "AndroidTiff" + addedPageCount + ".tiff";
        final String pathOfFile = getApplicationContext().getFilesDir().getAbsolutePath().toString() + "/TiffFinal/" + imgLoc;
        File file = new File(pathOfFile);


        // Read the file
        byte[] fileData = new byte[(int) file.length()];
        DataInputStream dataInputStream = null;
        try {
            dataInputStream = new DataInputStream(new FileInputStream(file));
            dataInputStream.read(fileData);
            dataInputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        String guid = "Android365" + UUID.randomUUID().toString().replace("-","") + ".tiff";
        new BlobUploadAsyncTask(fileData, new BlobUploadListener() {
            @Override
            public void onBlobUploadCompleted(String blobName) {

                addedPageCount++;
                mUploadedBlobNames.add(blobName);
                if (addedPageCount < mViewPager.getAdapter().getCount()) {
                    uploadTiffToBlob(tiffUploadedToBlobListener);
                } else {
                    String blobNames = "";
                    int fileNumber = 1;
                    List<String> blobNamesList = new ArrayList<>();
                    String fileNamePrefix = getString(R.string.fileNameImages);
                    String fileNames = "";
                    for (String str : mUploadedBlobNames) {
                        blobNamesList.add(str);
                        if (blobNames.equals("")) {
                            blobNames = str;
                            fileNames = fileNamePrefix + fileNumber++ + ".tiff";
                        } else {
                            blobNames = blobNames + "," + str;
                            fileNames = fileNames + "," + fileNamePrefix + fileNumber++ + ".tiff";
                        }

                    }


                    tiffUploadedToBlobListener.onAllTiffUploadedToBlob(blobNames, fileNames, blobNamesList);
                }
            }
        }).execute(guid);
    }



    public void createPDFs(final List<List<Integer>> imagesGroupingList, final List<String> blobNamesArray, final CreatePDFsListener createPDFsListener) {
        final List<Integer> pdfgroup = imagesGroupingList.get(mRecievedPDFCount);
        final int pdfNumber = mRecievedPDFCount;
        List<String> groupBlobNames = new ArrayList<>();

        String blobNames = "";
        for (int i = 0; i < pdfgroup.size(); i++) {

            groupBlobNames.add(blobNamesArray.get(pdfgroup.get(i)));
            if (blobNames.equals("")) {
                blobNames = blobNamesArray.get(pdfgroup.get(i));
            } else {
                blobNames = blobNames + "," + blobNamesArray.get(pdfgroup.get(i));
            }

        }

        JSONObject requestBody = new JSONObject();
        JSONObject jsonObject = new JSONObject();
        try {

            requestBody.put("ImagesType", "tiff");
            requestBody.put("BlobNames", blobNames);

            jsonObject.put("Task", "PDF-CREATION");
            jsonObject.put("TaskBody", requestBody);
        } catch (Exception e) {
            e.printStackTrace();
        }
        VolleyCalls.getPDF(getApplicationContext(), createPDFURL, jsonObject, new GetCreatedPDFListener() {
            @Override
            public void onPDFReceive(String pdfStringEncoded) {

                mRecievedPDFCount++;
                String filesDirectoryPath = getApplicationContext().getFilesDir().toString();
                File pdfFileFolder = new File(filesDirectoryPath + "/Pelledex365");

                if (!pdfFileFolder.exists()) {
                    pdfFileFolder.mkdirs();
                } else {
                    if (mRecievedPDFCount == 1) {
                        try {
                            FileUtils.deleteDirectory(pdfFileFolder);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        pdfFileFolder.mkdir();
                    }
                }
                String pdfFileName = pdfFileFolder + "/E365Capture" + pdfNumber + ".pdf";
                try {
                    File pdfFileToWrite = new File(pdfFileName);
                    byte[] pdfAsBytes = Base64.decode(pdfStringEncoded, Base64.DEFAULT);
                    FileOutputStream fileOutputStream = new FileOutputStream(pdfFileToWrite, false);
                    fileOutputStream.write(pdfAsBytes);
                    fileOutputStream.flush();
                    fileOutputStream.close();
                    if (mRecievedPDFCount == imagesGroupingList.size()) {
                        createPDFsListener.onPDFsCreated();
                    } else {
                        createPDFs(imagesGroupingList, blobNamesArray, createPDFsListener);
                    }
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }

            }


        });

    }

    private boolean isValidEmail(String email) {
        boolean isValid = false;
        final Pattern EMAIL_ADDRESS_PATTERN = Pattern.compile(
                "^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@" +
                        "[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)*(\\.[A-Za-z]{2,})$"
        );
        Matcher matcher = EMAIL_ADDRESS_PATTERN.matcher(email);
        if (matcher.matches()) {
            isValid = true;
        }
        return isValid;
    }

    public void prepareEmailInvalidDialog() {
        dialogEmailInvalid = new Dialog(PreviewViewPager.this);
        dialogEmailInvalid.setContentView(R.layout.email_invalid_dialog);
        TextView textViewMessage = (TextView) dialogEmailInvalid.findViewById(R.id.textView11);
        TextView textView6okTextView = (TextView) dialogEmailInvalid.findViewById(R.id.okTextView);
        Typeface varelaTypeface = Typeface.createFromAsset(getAssets(), "VarelaRound-Regular.ttf");
        Typeface firaSans = Typeface.createFromAsset(getAssets(), "FiraSans-Book.otf");
        textViewMessage.setTypeface(varelaTypeface);
        textView6okTextView.setTypeface(firaSans);

    }

    public void prepareEnterNicDialog() {
        enterNICDialog = new Dialog(PreviewViewPager.this);
        enterNICDialog.setContentView(R.layout.nic_input_dialog);
        enterNICDialog.findViewById(R.id.spingifNICDialog).setVisibility(View.INVISIBLE);
        TextView textViewMessage = (TextView) enterNICDialog.findViewById(R.id.textView11);
        TextView textView6okTextView = (TextView) enterNICDialog.findViewById(R.id.okayTextView);
        Typeface varelaTypeface = Typeface.createFromAsset(getAssets(), "VarelaRound-Regular.ttf");
        Typeface firaSans = Typeface.createFromAsset(getAssets(), "FiraSans-Book.otf");
        textViewMessage.setTypeface(varelaTypeface);
        textView6okTextView.setTypeface(varelaTypeface);

    }


    public void registerWithNotificationHubs() {
        Log.i("MainFragment", " Registering with Notification Hubs");
        // check Google Play service for device
        if (checkPlayServices()) {
            Intent intent = new Intent(this, RegistrationIntentService.class);
            startService(intent);
        }
    }

    private boolean checkPlayServices() {
        final GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
        final int result = googleAPI.isGooglePlayServicesAvailable(this);
        if (result != ConnectionResult.SUCCESS) {
            if (googleAPI.isUserResolvableError(result)) {
                googleAPI.getErrorDialog(this, result,
                        PLAY_SERVICES_RESOLUTION_REQUEST).show();
            } else {
                Log.i("MainFragment", "This device is not supported by Google Play Services.");

                CaptureActivity.isAppStarted = false;
                finish();
            }

            return false;
        }

        return true;
    }

    public void prepareCannotBeEmptyDialog() {
        emptyEmailDialog = new Dialog(PreviewViewPager.this);
        emptyEmailDialog.setContentView(R.layout.cannotbeemptydialog);
        TextView textViewMessage = (TextView) emptyEmailDialog.findViewById(R.id.textView11);
        TextView textView6okTextView = (TextView) emptyEmailDialog.findViewById(R.id.okTextView);
        Typeface varelaTypeface = Typeface.createFromAsset(getAssets(), "VarelaRound-Regular.ttf");
        Typeface firaSans = Typeface.createFromAsset(getAssets(), "FiraSans-Book.otf");
        textViewMessage.setTypeface(varelaTypeface);
        textView6okTextView.setTypeface(firaSans);

    }

    public void prepareNoTagsAvailableToUpload() {
        noTagsAvailableDialog = new Dialog(PreviewViewPager.this);
        noTagsAvailableDialog.setContentView(R.layout.cannot_upload_without_tags_dialog);
        TextView textView6Title = (TextView) noTagsAvailableDialog.findViewById(R.id.textView6);
        TextView textViewMessage = (TextView) noTagsAvailableDialog.findViewById(R.id.textView11);
        TextView textView6okTextView = (TextView) noTagsAvailableDialog.findViewById(R.id.okTextView);
        Typeface varelaTypeface = Typeface.createFromAsset(getAssets(), "VarelaRound-Regular.ttf");
        Typeface firaSans = Typeface.createFromAsset(getAssets(), "FiraSans-Book.otf");
        textView6Title.setTypeface(varelaTypeface);
        textViewMessage.setTypeface(firaSans);
        textView6okTextView.setTypeface(varelaTypeface);

    }

    public static void setAvailabilityStatus(boolean state) {
        availabilityStatus = state;
        if (dialogCreated == true && dialog.isShowing()) {
            if (availabilityStatus == true) {
                dialog.findViewById(R.id.outlookNextImageView).setVisibility(View.VISIBLE);
                dialog.findViewById(R.id.spingif).setVisibility(View.INVISIBLE);
                ((ImageView) dialog.findViewById(R.id.outlookNextImageView)).setImageResource(R.drawable.online15);

            } else {
                dialog.findViewById(R.id.outlookNextImageView).setVisibility(View.VISIBLE);
                dialog.findViewById(R.id.spingif).setVisibility(View.INVISIBLE);
                ((ImageView) dialog.findViewById(R.id.outlookNextImageView)).setImageResource(R.drawable.offline15);

            }
        }

    }

    public static class OutlookPluginOnlineStatusReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String strState = intent.getExtras().getString("m");
            if (strState.equalsIgnoreCase("Pelledex 365 is online.")) {
                strState = "true";
            } else if (strState.equalsIgnoreCase("Pelledex 365 is offline.")) {
                strState = "false";
            } else if (strState.equalsIgnoreCase("Attaching Complete.")) {
                if (dialogCreated == true && dialog.isShowing()) {
                    dialog.dismiss();
                }
            }
            setAvailabilityStatus(Boolean.parseBoolean(strState));
        }
    }

    @Override
    public void onBackPressed() {
        if (progressBarfilterFrameLayout.getVisibility() != View.VISIBLE && progressBar.getVisibility() != View.VISIBLE) {
            CaptureActivity.isAppStarted = true;
            CaptureActivity.isFromPreviewViewPager = true;
            if (CaptureActivity.isFromRetake == true) {
                CaptureActivity.isFromRetake = false;
                finish();
                Intent intent = new Intent(this, CaptureActivity.class);
                intent.putExtra("destination", "");

                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                overridePendingTransition(R.anim.enter_from_left, R.anim.exit_to_right);

            } else {
                finish();
                startActivity(new Intent(this, CaptureActivity.class));
                overridePendingTransition(R.anim.enter_from_left, R.anim.exit_to_right);
            }
            super.onBackPressed();
        }
    }

    private boolean isValidNIC(String nicNumber) {
        boolean isValid = false;
        final Pattern oldNIC = Pattern.compile("^[0-9]{9}[vVxX]$");
        final Pattern newNIC = Pattern.compile("^[0-9]{12}");
        Matcher matcherOldNic = oldNIC.matcher(nicNumber);
        Matcher matcherNewNic = newNIC.matcher(nicNumber);
        if (matcherNewNic.matches() || matcherOldNic.matches()) {
            isValid = true;
        }
        return isValid;
    }

    private float getTextSize(int deviceDensity) {
        float textSize;
        switch (deviceDensity) {
            case DisplayMetrics.DENSITY_LOW:
                textSize = 14;
                break;
            case DisplayMetrics.DENSITY_MEDIUM:
                textSize = 20;
                break;
            case DisplayMetrics.DENSITY_HIGH:
                textSize = 15;
                break;
            case DisplayMetrics.DENSITY_280:
            case DisplayMetrics.DENSITY_XHIGH:
                textSize = 17;
                break;

            case DisplayMetrics.DENSITY_360:
                textSize = 19;
                break;

            case DisplayMetrics.DENSITY_400:
                textSize = 19;
                break;

            case DisplayMetrics.DENSITY_420:
                textSize = 19;
                break;

            case DisplayMetrics.DENSITY_XXHIGH:
                textSize = 19;
                break;

            case DisplayMetrics.DENSITY_560:
                textSize = 20;
                break;

            case DisplayMetrics.DENSITY_XXXHIGH:
                textSize = 20;
                break;
            default:
                textSize = 15;
                break;
        }
        return textSize;
    }

    private JSONObject createJson(String context) {
        if (emailAdress.equals("")) {
            emailAdress = "Not Configured";
        }
        if (pelledexUsername.equals("")) {
            pelledexUsername = "Not Configured";
        }
        JSONObject jsonObjectValue = new JSONObject();
        JSONObject jsonObject = new JSONObject();
        try {

            jsonObjectValue.put("captured", capturedCount);
            jsonObjectValue.put("browsed", browsedCount);
            jsonObjectValue.put("filter", filterMode);
            jsonObjectValue.put("document_type", docType);
            jsonObjectValue.put("email", emailAdress);
            jsonObjectValue.put("pelledex", pelledexUsername);
            jsonObjectValue.put("vendor_id", android.os.Build.SERIAL);
            jsonObjectValue.put("app_version", "1.1.1");
            jsonObjectValue.put("app_status", CaptureActivity.appStatus);
            jsonObjectValue.put("user_date_time", getDateTime());
            jsonObjectValue.put("file_size", "400KB");
            jsonObjectValue.put("rotations", rotatedAngle);
            jsonObject.put("key", context);
            jsonObject.put("value", jsonObjectValue);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

    private Map<String, String> createHashMap() {
        Map<String, String> hashMap = new HashMap<String, String>();
        hashMap.put("captured", "" + capturedCount);
        hashMap.put("browsed", "" + browsedCount);
        hashMap.put("filter", "" + filterMode);
        hashMap.put("document_type", docType);
        hashMap.put("email", emailAdress);
        hashMap.put("pelledex", pelledexUsername);
        hashMap.put("user_date_time", getDateTime());
        hashMap.put("file_size", "400KB");
        hashMap.put("rotations", "" + rotatedAngle);
        return hashMap;
    }

    private JSONObject createUploadJSONForApp(String tagsArray) throws JSONException {
        JSONObject requestBody = new JSONObject();
        List<String> tagsList = Arrays.asList(tagsArray.split("\\."));
        try {

            requestBody.put("Tags", new JSONArray(tagsList));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return requestBody;
    }

    private String getDateTime() {
        DateFormat dateFormat = DateFormat.getDateTimeInstance();
        Date date = new Date();
        return dateFormat.format(date);
    }

    public String createXMLString(String PdfFileName, String tags) {
        StringBuilder sbXml = new StringBuilder();

        sbXml.append("<enadoc><document>");
        sbXml.append(String.format("<document name=\"%s\"", PdfFileName));
        sbXml.append(String.format("/>" + "</document>"));
        sbXml.append(String.format("<index>%s", tags));
        sbXml.append(String.format("</index>" + "</pelledex>"));
        return sbXml.toString();
    }
}
