package com.pelledex.pelledex365;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ImageView;
import android.widget.TextView;
import com.pelledex.pelledex365.callBacks.OnDirectUploadToPelledexResponse;
import com.pelledex.pelledex365.callBacks.OnGetUserCompleteListener;
import com.pelledex.pelledex365.callBacks.UserAvailabilityListener;
import com.pelledex.pelledex365.custom.CustomPagerAdapter;
import com.pelledex.pelledex365.e365emun.ColourFormat;
import com.pelledex.pelledex365.entity.E365Image;
import com.pelledex.pelledex365.utils.BitmapUtils;
import com.pelledex.pelledex365.utils.JSONUtils;
import com.pelledex.pelledex365.utils.OpencvUtil;
import com.eralp.circleprogressview.CircleProgressView;
import com.eralp.circleprogressview.ProgressAnimationListener;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import org.json.JSONException;
import org.json.JSONObject;

public class PreviewViewPager extends AppCompatActivity implements OnGetUserCompleteListener, UserAvailabilityListener {

    public static boolean availabilityStatus = false;
    public static int mUploadedPageCount = 0;
    public static String emailAdress;
    public static int filterMode = 1;

    CustomPagerAdapter mCustomPagerAdapter;
    ViewPager mViewPager;

    String sendDirectlyToPelledexURL;
    public String userAvailabilityURL, notificationUpdate;

    String accessToken;
    private static Dialog dialog;
    private Dialog dialogprogress;
    private Dialog dialogAskUploadToPelledex;
    UserAvailabilityListener onGetUserAvailabilityListner;

    private boolean statusUserExist = false;
    private boolean isDirectOutlookUpload;
    private List<String> mUploadedBlobNames = new ArrayList<>();

    private float randstart;

    /**
     * progress is the amount added for each uploaded group, and finalProgress is the running total
     * shown on the circle.
     */
    float progress, finalProgress;
    int uploadedCount;
    String pelledexUpdateState;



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
     * Groups like sortE365ImagesAccordingToTags, applied to the given list, which must not be
     * empty.
     */
    public List<List<E365Image>> sortImagesAccordingToTags(List<E365Image> e365ImageList) {
        List<List<E365Image>> groups = new ArrayList<>();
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
     * Same as sortE365ImageIndicesAccordingToTags, with positions into the given list.
     */
    public List<List<Integer>> sortE365ImageIndicesAccordingToTagsFromList(List<E365Image> capturedE365Images) {
        List<List<Integer>> groups = new ArrayList<>();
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
            String url = userAvailabilityURL + "?email=" + emailAdress;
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
            case 1:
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
                    ColourFormat colourFormat = BitmapUtils.captureOriginalImagePathsList.get(mViewPager.getCurrentItem()).getColourFormat();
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

}
