package com.pelledex.pelledex365;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.pelledex.pelledex365.callBacks.CreatePDFsListener;
import com.pelledex.pelledex365.callBacks.PelledexUploadListener;
import com.pelledex.pelledex365.callBacks.OnGetUserCompleteListener;
import com.pelledex.pelledex365.callBacks.OnUploadToThirdPartyAppResponse;
import com.pelledex.pelledex365.callBacks.PDFFromTiffCreatedListener;
import com.pelledex.pelledex365.callBacks.TiffGenerateListener;
import com.pelledex.pelledex365.callBacks.TiffUploadedToBlobListener;
import com.pelledex.pelledex365.callBacks.UserAvailabilityListener;
import com.pelledex.pelledex365.entity.E365Image;
import com.pelledex.pelledex365.entity.Index;
import com.pelledex.pelledex365.entity.ThirdPartyApp;
import com.pelledex.pelledex365.utils.BitmapUtils;
import com.pelledex.pelledex365.utils.CreatePDF;
import com.pelledex.pelledex365.utils.Utils;
import com.eralp.circleprogressview.CircleProgressView;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.microsoft.azure.mobile.analytics.Analytics;
import com.microsoft.windowsazure.messaging.NotificationHub;
import com.microsoft.windowsazure.notifications.NotificationsManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import org.json.JSONException;
import org.json.JSONObject;

public class PreviewViewPager extends AppCompatActivity implements OnGetUserCompleteListener, UserAvailabilityListener
{

    /**
     * Static target URL for every printLog call in this class.
     */
    public static String logsUrl;
    public String notificationUpdate;
    /**
     * Static alias of BitmapUtils.captureOriginalImagePathsList once prepareSendDialog has run, so
     * it outlives this activity instance.
     */
    public static List<E365Image> finalImagePathsList;
    String pelledexUpdateState;
    String uploadToWorkspaceURL;
    public static String emailAdress;
    public String USER_EXIST_CHECK_URL;
    /**
     * Static flag that keeps its last value across instances and is read by the Outlook action.
     */
    public static boolean availabilityStatus;
    String thirdPartyAppUploadURL;
    String accessToken;
    String previousDocType;
    /**
     * Static, so one Dialog is shared by every instance of this activity.
     */
    private static Dialog dialog;
    static boolean dialogCreated;
    /**
     * Static and 1 by default. A value of 0 selects the TIFF-based paths in every action.
     */
    public static int filterMode = 1;
    /**
     * Static page counter, reset to 0 before each workspace or Outlook upload.
     */
    public static int mUploadedPageCount;

    /**
     * Names of uploaded blobs, cleared before each workspace or Outlook upload.
     */
    private List<String> mUploadedBlobNames = new ArrayList<>();
    /**
     * Page counters filled by prepareSendDialog from the shared page list.
     */
    int capturedCount = 0, browsedCount = 0, rotatedAngle = 0;
    /**
     * Either "PDF" or "Image". Every action compares it with "PDF" only.
     */
    String docType = "PDF";
    private Dialog dialogAskUploadToPelledex;
    /**
     * "Yes" only after the upload-to-Pelledex row is tapped; "No" for the email and Outlook actions.
     */
    String ClickedOnPelledex = "No";
    private Dialog dialogEmailInvalid;
    private Dialog dialogprogress;
    private Dialog noNetworkDialog;
    private Dialog selectSendPelledexTypeDialog;
    private boolean statusUserExist;
    OnGetUserCompleteListener onGetUserCompleteListener;
    Index index;
    private boolean isDirectOutlookUpload;
    private Dialog addNewOutlookAccount;
    int totalpageCount, addedPageCount;
    int mRecievedPDFCount;
    int uploadedCount;
    float progress;
    float finalProgress;
    /**
     * Starting progress for the Outlook attach, between 10 and 29.
     */
    private float randstart;
    /**
     * Re-entry guard for the open-with action.
     */
    private boolean isLocked = false;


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
        Volley volley1 = new Volley();
        RequestQueue requestQueue = volley1.newRequestQueue(this);
        // The spinner replaces the Outlook arrow until onGetUserCompleteListener reports back.
        // That result arrives asynchronously, after this method has returned.
        if (!emailAdress.equals(""))
        {
            dialog.findViewById(R.id.outlookNextImageView).setVisibility(View.INVISIBLE);
            dialog.findViewById(R.id.spingif).setVisibility(View.VISIBLE);
            String urlUserExists = USER_EXIST_CHECK_URL + "?email=" + emailAdress;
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
            Type type1123 = new TypeToken<List<ThirdPartyApp>>()
            {
            }.getType();
            final List<ThirdPartyApp> thirdPartyAppsList = gson.fromJson(SettingsActivity.serializedObject, type1123);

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
                                                                jsonObject.put("tags", tagsArray);
                                                            } catch (JSONException e1)
                                                            {
                                                                e1.printStackTrace();
                                                            }

                                                            // The metadata is the current time in milliseconds.
                                                            // Requests built within the same millisecond in this
                                                            // loop share the same value.
                                                            String metadata = "Pelledex365-" + System.currentTimeMillis();
                                                            // This tags-required path authorises with
                                                            // getAccessToken(). The paths for apps without
                                                            // required tags use getAuthCode().
                                                            String authcode = thirdPartyAppsList.get(index).getAccessToken();
                                                            VolleyCalls.uploadDocumentsToThirdPartyApps(getApplicationContext(), authcode, thirdPartyAppUploadURL, jsonObject, metadata, data, cloudFileName, groupId, lastGroup, mobileItemKey, thirdPartyAppsList.get(index).getId(), new OnUploadToThirdPartyAppResponse() {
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
                                                        generateTiffFilesForUpload(new TiffGenerateListener() {
                                                            @Override
                                                            public void onTiffGenerated() {
                                                                uploadTiffToBlob(new TiffUploadedToBlobListener() {
                                                                    @Override
                                                                    public void onAllTiffUploadedToBlob(String containerName, String sasToken, List<String> blobNames) {
                                                                        // Uses the blobNames reported by this upload, not
                                                                        // mUploadedBlobNames.
                                                                        createPDFs(captureIndexList, blobNames, new CreatePDFsListener() {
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
                                                                                        jsonObject.put("tags", tagsArray);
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
                                                                jsonObject.put("tags", tagsArray);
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
                                                                        jsonObject.put("tags", tagsArray);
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
                                                List tagswithList = getE365ImagesWithOrWithoutTags();

                                                if (filterMode != 0)
                                                {
                                                    final int[] uploadedPDFCount = {0};
                                                    // Tagged pages are grouped first, and all untagged
                                                    // pages are appended as one final group. The
                                                    // untagged PDF is therefore always the last file and
                                                    // the one sent with lastGroup "true".
                                                    List<List<E365Image>> capturedImagesSortedListwithtags = sortImagesAccordingToTags((List<E365Image>) tagswithList.get(1));
                                                    // Added after sorting, so the untagged pages keep
                                                    // their own order inside the final group.
                                                    capturedImagesSortedListwithtags.add((List<E365Image>) tagswithList.get(0));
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
                                                            jsonObject.put("tags", tagsArray);
                                                        } catch (JSONException e1) {
                                                            e1.printStackTrace();
                                                        }

                                                        String metadata = "Pelledex365-" + System.currentTimeMillis();
                                                        // Apps without required tags are authorised with
                                                        // getAuthCode().
                                                        String authcode = thirdPartyAppsList.get(index).getAuthCode();
                                                        VolleyCalls.uploadDocumentsToThirdPartyApps(getApplicationContext(), authcode, thirdPartyAppUploadURL, jsonObject, metadata, data, cloudFileName, groupId, lastGroup, mobileItemKey, thirdPartyAppsList.get(index).getId(), new OnUploadToThirdPartyAppResponse() {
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
                                                    List<List<Integer>> captureIndexListwithtags = sortE365ImageIndicesAccordingToTagsFromList((List<E365Image>) tagswithList.get(1));
                                                    // Same layout as the local-PDF path: the tagged
                                                    // index groups come first, then one group with the
                                                    // indices of all untagged pages. createPDFs and the
                                                    // upload loop both rely on that order.
                                                    captureIndexListwithtags.add(getIndicesFromList((List<E365Image>) tagswithList.get(0)));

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
                                                    generateTiffFilesForUpload(new TiffGenerateListener() {
                                                        @Override
                                                        public void onTiffGenerated() {
                                                            // Runs only after every TIFF is generated. The blob
                                                            // names it reports go straight into createPDFs, so
                                                            // their order must follow the page indices.
                                                            uploadTiffToBlob(new TiffUploadedToBlobListener() {
                                                                @Override
                                                                public void onAllTiffUploadedToBlob(String tiffContainerName, String tiffSasToken, List<String> tiffBlobNames) {
                                                                    createPDFs(captureIndexListwithtags, tiffBlobNames, new CreatePDFsListener() {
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
                                                                                    jsonObject.put("tags", tagsArray);
                                                                                } catch (JSONException e1) {
                                                                                    e1.printStackTrace();
                                                                                }

                                                                                String metadata = "Pelledex365-" + System.currentTimeMillis();
                                                                                VolleyCalls.uploadDocumentsToThirdPartyApps(getApplicationContext(), thirdPartyAppsList.get(index).getAuthCode(), thirdPartyAppUploadURL, jsonObject, metadata, data, cloudFileName, groupId, lastGroup, mobileItemKey, thirdPartyAppsList.get(index).getId(), new OnUploadToThirdPartyAppResponse() {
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
                                                            jsonObject.put("tags", tagsArray);
                                                        } catch (JSONException e1) {
                                                            e1.printStackTrace();
                                                        }
                                                        Bitmap bitmap = BitmapFactory.decodeFile(BitmapUtils.captureOriginalImagePathsList.get(i).getFinalImagePath().toString());

                                                        ByteArrayOutputStream stream = new ByteArrayOutputStream();
                                                        bitmap.compress(Bitmap.CompressFormat.JPEG, 50, stream);
                                                        byte[] byteArray = stream.toByteArray();

                                                        String metadata = "Pelledex365-" + System.currentTimeMillis();
                                                        VolleyCalls.uploadDocumentsToThirdPartyApps(getApplicationContext(), thirdPartyAppsList.get(index).getAuthCode(), thirdPartyAppUploadURL, jsonObject, metadata, byteArray, localFileName, groupId, lastGroup, mobileItemKey, thirdPartyAppsList.get(index).getId(), new OnUploadToThirdPartyAppResponse() {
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
                                                                    jsonObject.put("tags", tagsArray);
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
                                                                VolleyCalls.uploadDocumentsToThirdPartyApps(getApplicationContext(), thirdPartyAppsList.get(index).getAuthCode(), thirdPartyAppUploadURL, jsonObject, metadata, data, cloudFileName, groupId, lastGroup, mobileItemKey, thirdPartyAppsList.get(index).getId(), new OnUploadToThirdPartyAppResponse() {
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
                                                    jsonObject.put("tags", tagsArray);
                                                } catch (JSONException e1) {
                                                    e1.printStackTrace();
                                                }

                                                String metadata = "Pelledex365-" + System.currentTimeMillis();
                                                String authcode = thirdPartyAppsList.get(index).getAuthCode();

                                                // Only one request is sent, so lastGroup is passed
                                                // as "true" directly.
                                                VolleyCalls.uploadDocumentsToThirdPartyApps(getApplicationContext(), authcode, thirdPartyAppUploadURL, jsonObject, metadata, data, cloudFileName, groupID, "true", mobileItemKey, thirdPartyAppsList.get(index).getId(), new OnUploadToThirdPartyAppResponse() {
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
                                                                    jsonObject.put("tags", tagsArray);
                                                                } catch (JSONException e1) {
                                                                    e1.printStackTrace();
                                                                }
                                                                String metadata = "Pelledex365-" + System.currentTimeMillis();

                                                                VolleyCalls.uploadDocumentsToThirdPartyApps(getApplicationContext(), thirdPartyAppsList.get(index).getAuthCode(), thirdPartyAppUploadURL, jsonObject, metadata, bytesArray, cloudFileName, groupID, "true", mobileItemKey, thirdPartyAppsList.get(index).getId(), new OnUploadToThirdPartyAppResponse() {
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
                                                        jsonObject.put("tags", tagsArray);
                                                    } catch (JSONException e1) {
                                                        e1.printStackTrace();
                                                    }
                                                    Bitmap bitmap = BitmapFactory.decodeFile(BitmapUtils.captureOriginalImagePathsList.get(i).getFinalImagePath().toString());

                                                    ByteArrayOutputStream stream = new ByteArrayOutputStream();
                                                    bitmap.compress(Bitmap.CompressFormat.JPEG, 50, stream);
                                                    byte[] byteArray = stream.toByteArray();

                                                    String metadata = "Pelledex365-" + System.currentTimeMillis();
                                                    VolleyCalls.uploadDocumentsToThirdPartyApps(getApplicationContext(), thirdPartyAppsList.get(index).getAuthCode(), thirdPartyAppUploadURL, jsonObject, metadata, byteArray, localFileName, groupId, lastGroup, mobileItemKey, thirdPartyAppsList.get(index).getId(), new OnUploadToThirdPartyAppResponse() {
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
                                                                jsonObject.put("tags", tagsArray);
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
                                                            VolleyCalls.uploadDocumentsToThirdPartyApps(getApplicationContext(), thirdPartyAppsList.get(index).getAuthCode(), thirdPartyAppUploadURL, jsonObject, metadata, data, cloudFileName, groupId, lastGroup, mobileItemKey, thirdPartyAppsList.get(index).getId(), new OnUploadToThirdPartyAppResponse() {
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
                                        // Shares every file present in TiffFinal, in the order
                                        // listFiles returns them, which is not guaranteed to be
                                        // sorted.
                                        File dirFile = new File(getApplicationContext().getFilesDir().toString() + "/TiffFinal/");
                                        File[] files = dirFile.listFiles();
                                        List<String> files1 = new ArrayList<String>();
                                        for (File file : files) {
                                            files1.add(file.getAbsolutePath());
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

                                Utils1.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        progressBarRelativeLayout.setVisibility(View.VISIBLE);
                                        progressBarRelativeLayout.setEnabled(false);
                                    }
                                });
                                // Reset before TIFF generation, so this run counts pages from
                                // zero.
                                addedPageCount = 0;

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

                                                        TextView tvvfcm = (TextView) dialogAskUploadToPelledex.findViewById(R.id.textView11);
                                                        TextView tvcancel2 = (TextView) dialogAskUploadToPelledex.findViewById(R.id.cancelTextView);
                                                        TextView tvsave2 = (TextView) dialogAskUploadToPelledex.findViewById(R.id.saveTextView);
                                                        Typeface type2 = Typeface.createFromAsset(getAssets(), "FiraSans-Book.otf");
                                                        tvvfcm.setTypeface(type2);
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

                                        TextView tvvfcm = (TextView) dialogAskUploadToPelledex.findViewById(R.id.textView11);
                                        TextView tvcancel2 = (TextView) dialogAskUploadToPelledex.findViewById(R.id.cancelTextView);
                                        TextView tvsave2 = (TextView) dialogAskUploadToPelledex.findViewById(R.id.saveTextView);
                                        Typeface type2 = Typeface.createFromAsset(getAssets(), "FiraSans-Book.otf");
                                        tvvfcm.setTypeface(type2);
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
                                        uploadToMyWorkspace(accessToken);

                                    } else if (pelledexUpdateState.equals("ask")) {
                                        TextView tvvfcm = (TextView) dialogAskUploadToPelledex.findViewById(R.id.textView11);
                                        TextView tvcancel2 = (TextView) dialogAskUploadToPelledex.findViewById(R.id.cancelTextView);
                                        TextView tvsave2 = (TextView) dialogAskUploadToPelledex.findViewById(R.id.saveTextView);
                                        Typeface type2 = Typeface.createFromAsset(getAssets(), "FiraSans-Book.otf");
                                        tvvfcm.setTypeface(type2);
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
                                        File[] files = dirFile.listFiles();
                                        List<String> files1 = new ArrayList<String>();
                                        for (File file : files) {
                                            files1.add(file.getAbsolutePath());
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
                                                uploadToMyWorkspace(accessToken);

                                            } else if (pelledexUpdateState.equals("ask")) {
                                                TextView tvvfcm = (TextView) dialogAskUploadToPelledex.findViewById(R.id.textView11);
                                                TextView tvcancel2 = (TextView) dialogAskUploadToPelledex.findViewById(R.id.cancelTextView);
                                                TextView tvsave2 = (TextView) dialogAskUploadToPelledex.findViewById(R.id.saveTextView);
                                                Typeface type2 = Typeface.createFromAsset(getAssets(), "FiraSans-Book.otf");
                                                tvvfcm.setTypeface(type2);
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


                                    String urlUserExists =USER_EXIST_CHECK_URL+"?email="+emailAdress;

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
}
