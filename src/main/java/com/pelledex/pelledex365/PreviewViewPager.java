package com.pelledex.pelledex365;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import com.pelledex.pelledex365.callBacks.AttachPDFListener;
import com.pelledex.pelledex365.callBacks.BlobUploadListener;
import com.pelledex.pelledex365.callBacks.OnGetUserCompleteListener;
import com.pelledex.pelledex365.callBacks.UserAvailabilityListener;
import com.pelledex.pelledex365.custom.CustomPagerAdapter;
import com.pelledex.pelledex365.entity.E365Image;
import com.pelledex.pelledex365.entity.Index;
import com.eralp.circleprogressview.CircleProgressView;
import com.microsoft.azure.mobile.analytics.Analytics;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import pl.droidsonroids.gif.GifTextView;

/**
 * The preview screen's activity. Holds its state fields and the upload-completion
 * callbacks that attach files to the add-in and then continue to the user's workspace.
 */
public class PreviewViewPager extends AppCompatActivity implements OnGetUserCompleteListener, UserAvailabilityListener {

    /**
     * Semicolon-separated key=value pairs in the storage connection-string format.
     */
    public static final String STORAGE_CONNECTION_STRING = "DefaultEndpointsProtocol=https;AccountName=<STORAGE_ACCOUNT_NAME>;AccountKey=<STORAGE_ACCOUNT_KEY>";

    private static final String TAG = "MainFragment";

    private static final int CROP_IMAGE_REQUEST_CODE = 1;
    public static int filterMode = 1;
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

    private TextView sendButton;

    private boolean isDirectOutlookUpload;
    private String uploadPelledexStart;

    private boolean statusUserExist;
    Index index;

    String pelledexUpdateState;
    public String notificationUpdate;
    String sendDirectlyToPelledexURL;
    public String attachDocsURL;

    private Dialog dialogEmailInvalid;

    static boolean dialogCreated;
    public static boolean availabilityStatus;

    public static String logsUrl;
    public static String pelledexUsername;

    LinearLayout tagCloudRoot;

    public static List<E365Image> finalImagePathsList;

    float finalProgress;

    OnGetUserCompleteListener onGetUserCompleteListener;
    UserAvailabilityListener onGetUserAvailabilityListner;

    private Dialog dialogprogress;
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
     * Static, so the value is shared by every instance of this activity.
     */
    public static int mUploadedPageCount;
    /**
     * Filled in upload order and cleared together with mUploadedPageCount, so its size tracks the
     * counter.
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
    private boolean isLocked = false;

    private Dialog enterNICDialog;

    private Dialog uploadedToScaleSuccessDialog;
    private static Dialog dialog;

    float progress;

    int totalpageCount;

    private Dialog addNewOutlookAccount;

    String previousDocType;

    private boolean mIsUpdateExifDataCompleted = true;

    int uploadedCount;

    int addedPageCount;
    SharedPreferences sharedPreferences;
    String url;
    GifTextView progressBar;
    CustomPagerAdapter mCustomPagerAdapter;

    int rotate = 1;
    String page = "";
    int E365ImageRotatedAngle = 0;
    int capturedCount = 0;
    int browsedCount = 0;
    int rotatedAngle = 0;
    String skaleServerURL = "https://upload-service.example/api/";
    String docType = "PDF";
    String ClickedOnPelledex = "No";
    private boolean isRotating = false;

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

                        final Timer T = new Timer();
                        T.schedule(new TimerTask() {
                            @Override
                            public void run() {
                                dialogprogress.dismiss();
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
            float randomNum = rand.nextInt((26)) + 60;

            CircleProgressView circleProgressView = (CircleProgressView)dialogprogress.findViewById(R.id.circle_progress_view);

            circleProgressView.setProgress(randomNum);

            // The one blob is attached under the display name from R.string.fileNamePDF.
            VolleyCalls.attachPdf(getApplicationContext(), attachPDFURL, fileName, getString(R.string.fileNamePDF), emailAdress, new AttachPDFListener() {
                @Override
                public void onAttachCompleted() {
                    // Same completion flow as the per-page listener, but the done layout stays
                    // 1500 ms.
                    dialogprogress.setContentView(R.layout.done);

                    final Timer t = new Timer();
                    t.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            dialogprogress.dismiss();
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
}
