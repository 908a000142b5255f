package com.pelledex.pelledex365;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import com.pelledex.pelledex365.callBacks.CreatePDFsListener;
import com.pelledex.pelledex365.callBacks.OnDirectUploadToPelledexResponse;
import com.pelledex.pelledex365.callBacks.OnGetUserCompleteListener;
import com.pelledex.pelledex365.callBacks.TiffGenerateListener;
import com.pelledex.pelledex365.callBacks.TiffUploadedToBlobListener;
import com.pelledex.pelledex365.callBacks.UserAvailabilityListener;
import com.pelledex.pelledex365.entity.E365Image;
import com.pelledex.pelledex365.utils.CreatePDF;
import com.eralp.circleprogressview.CircleProgressView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import org.json.JSONException;
import org.json.JSONObject;

import static com.pelledex.pelledex365.utils.BitmapUtils.captureOriginalImagePathsList;

/**
 * Preview screen that lays out the capture's tags and sends the captured pages to My Workspace or
 * directly to an Pelledex library, as PDFs, TIFFs or JPEGs, showing progress in a circular dialog.
 */
public class PreviewViewPager extends AppCompatActivity implements OnGetUserCompleteListener, UserAvailabilityListener {

    LinearLayout tagCloudRoot;
    private Dialog noTagsAvailableDialog;
    /**
     * Shared by every instance. Zero selects the TIFF paths when sending; any other value selects
     * the PDF grouping or the one-by-one JPEG upload.
     */
    public static int filterMode = 1;
    View groupview;
    FrameLayout tagsFrame;
    /**
     * Static, so it outlives this activity; the workspace send resets it before each upload.
     */
    public static int mUploadedPageCount = 0;
    private Dialog dialogprogress, noNetworkDialog;
    String sendDirectlyToPelledexURL;
    String accessToken;
    int mRecievedPDFCount;
    private List<String> mUploadedBlobNames = new ArrayList<>();
    String docType = "PDF";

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
                    // "Invoice", and anything after a second colon is dropped.
                    tag = tag.split(":")[1];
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
                                generateTiffFilesForUpload(new TiffGenerateListener() {
                                    @Override
                                    public void onTiffGenerated() {

                                        uploadTiffToBlob(new TiffUploadedToBlobListener() {
                                            @Override
                                            public void onAllTiffUploadedToBlob(String resource_name, String blob_type, List<String> blob_names) {
                                                createPDFs(capturedImagesSortedList, blob_names, new CreatePDFsListener() {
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

    private Dialog selectSendPelledexTypeDialog;
    float progress;
    int uploadedCount;
    float finalProgress;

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
}
