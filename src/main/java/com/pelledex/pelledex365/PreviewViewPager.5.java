package com.pelledex.pelledex365;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import com.pelledex.pelledex365.callBacks.PelledexUploadListener;
import com.pelledex.pelledex365.callBacks.OnGetUserCompleteListener;
import com.pelledex.pelledex365.callBacks.PDFFromTiffCreatedListener;
import com.pelledex.pelledex365.callBacks.TiffGenerateListener;
import com.pelledex.pelledex365.callBacks.UserAvailabilityListener;
import com.pelledex.pelledex365.utils.BitmapUtils;
import com.pelledex.pelledex365.utils.CreatePDF;
import com.pelledex.pelledex365.utils.Utils;
import com.eralp.circleprogressview.CircleProgressView;
import com.microsoft.azure.mobile.analytics.Analytics;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Random;
import java.util.UUID;

/**
 * Preview screen that uploads captured pages as one PDF or as separate images, either to the
 * Outlook add-in through blob storage or to the user's workspace.
 */
public class PreviewViewPager extends AppCompatActivity implements OnGetUserCompleteListener, UserAvailabilityListener {

    public static String logsUrl;
    /**
     * Static, so it survives across instances. It is the index of the page being uploaded, and
     * each per-page upload starts from whatever value it holds.
     */
    public static int mUploadedPageCount = 0;
    /**
     * 0 sends pages through TIFF generation; any other value uses the captured final images
     * directly.
     */
    public static int filterMode = 1;
    ViewPager mViewPager;
    int addedPageCount;
    String docType = "PDF";
    public String notificationUpdate;
    String uploadToWorkspaceURL;
    int rotatedAngle = 0;
    private Dialog dialogprogress;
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

                                                String imagePath = getFilesDir().getAbsolutePath().toString()+"/TiffFinal/" + filename;
                                                File imageFile = new File(imagePath);
                                                byte imagebarr[] = new byte[(int) imageFile.length()];
                                                try {
                                                    FileInputStream fis = new FileInputStream(imageFile);
                                                    fis.read(imagebarr);
                                                    fis.close();


                                                } catch (IOException ioe) {
                                                    ioe.printStackTrace();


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

}
