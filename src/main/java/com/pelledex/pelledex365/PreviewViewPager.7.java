package com.pelledex.pelledex365;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import com.pelledex.pelledex365.callBacks.BlobUploadListener;
import com.pelledex.pelledex365.callBacks.CreatePDFsListener;
import com.pelledex.pelledex365.callBacks.GetCreatedPDFListener;
import com.pelledex.pelledex365.callBacks.OnGetUserCompleteListener;
import com.pelledex.pelledex365.callBacks.PDFFromTiffCreatedListener;
import com.pelledex.pelledex365.callBacks.TiffGenerateListener;
import com.pelledex.pelledex365.callBacks.TiffUploadedToBlobListener;
import com.pelledex.pelledex365.callBacks.UserAvailabilityListener;
import com.pelledex.pelledex365.entity.E365Image;
import com.pelledex.pelledex365.utils.BitmapUtils;
import com.pelledex.pelledex365.utils.OpencvUtil;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.json.JSONException;
import org.json.JSONObject;

import pl.droidsonroids.gif.GifTextView;

public class PreviewViewPager extends AppCompatActivity implements OnGetUserCompleteListener, UserAvailabilityListener {
    public static String pelledexUsername;
    public static String emailAdress;
    private Dialog emptyEmailDialog;
    private Dialog dialogEmailInvalid;
    private Dialog enterNICDialog;

    private Dialog noTagsAvailableDialog;
    private List<String> mUploadedBlobNames = new ArrayList<>();
    GifTextView progressBar;
    int addedPageCount;
    public String createPDFURL;
    int capturedCount = 0;
    int browsedCount = 0;
    public static int filterMode = 1;
    ViewPager mViewPager;
    FrameLayout progressBarfilterFrameLayout;
    int mRecievedPDFCount;
    int rotatedAngle = 0;
    String docType = "PDF";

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


                tiffGenerateListener.onTiffGenerated();
                return null;
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();

            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
            }
        }.execute(tiffGenerateListener);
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
                                byte[] pdfAsBytes = Base64.decode(pdfStringEncoded, 0);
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
        List<String> currentTagsList = new ArrayList<>();

        String blobNames = "";
        for (int i = 0; i < pdfgroup.size(); i++) {

            currentTagsList.add(blobNamesArray.get(pdfgroup.get(i)));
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
                    byte[] pdfAsBytes = Base64.decode(pdfStringEncoded, 0);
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
                        "[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$"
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
                        9000).show();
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


    private static Dialog dialog;
    static boolean dialogCreated;
    public static boolean availabilityStatus;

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
            case 280:
            case DisplayMetrics.DENSITY_XHIGH:
                textSize = 17;
                break;

            case 360:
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

            requestBody.put("Tags", tagsList);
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
