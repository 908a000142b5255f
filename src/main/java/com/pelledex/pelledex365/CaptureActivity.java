package com.pelledex.pelledex365;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.util.Size;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pelledex.pelledex365.custom.AutoFitTextureView;
import com.pelledex.pelledex365.e365emun.ColourFormat;
import com.pelledex.pelledex365.entity.E365Image;
import com.pelledex.pelledex365.entity.MenuItem;
import com.pelledex.pelledex365.utils.BitmapUtils;
import com.pelledex.pelledex365.utils.Utils;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/**
 * Camera screen: preview on an AutoFitTextureView, capture and import of pages. Each new page is
 * appended to the captured pages and opened in the crop screen; the page thumbnails open
 * RetakeActivity, the page count opens PreviewViewPager.
 */
public class CaptureActivity extends AppCompatActivity {

    private static final String TAG = "CaptureActivity";
    private static final int REQUEST_CAMERA_AND_STORAGE_PERMISSION = 1;
    private static final int PICK_IMAGE_REQUEST = 2;
    private static final String[] PERMISSIONS = {android.Manifest.permission.CAMERA,
            android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE};

    /** Sent as "app_status" in telemetry: the status message of this screen's last pause. */
    public static String appStatus;
    public static boolean isAppStarted;
    public static boolean isFromPreviewViewPager;
    /** Set by a retake, so that PreviewViewPager's back returns to the existing capture screen. */
    public static boolean isFromRetake;
    /** Whether this screen is in front; the push registration reads it. */
    public static boolean isVisible;
    public static List<MenuItem> mSelectedSnapseedmenuItems = new ArrayList<>();
    public static boolean sendToPelledexSettingIsSet;

    AutoFitTextureView mTextureView;
    LinearLayout mPagesLinearLayout;
    TextView mPageCountTextView;
    Handler mHandler;
    CameraDevice mCameraDevice;
    CameraCaptureSession mCaptureSession;
    ImageReader mImageReader;
    Size mPreviewSize;
    int mSensorOrientation;
    String notificationUpdate;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_capture);
        // Camera callbacks, frames and the page files are handled on the main thread.
        mHandler = new Handler();
        notificationUpdate = "https://" + getString(R.string.pelledexDomain) + "/api/research/mobilecapture.asmx/statusMessage";

        mTextureView = (AutoFitTextureView) findViewById(R.id.texture);
        mPagesLinearLayout = (LinearLayout) findViewById(R.id.pagesLinearLayout);
        mPageCountTextView = (TextView) findViewById(R.id.pageCountTextView);

        mTextureView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
            @Override
            public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
                openCamera();
            }

            @Override
            public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
            }

            @Override
            public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
                return true;
            }

            @Override
            public void onSurfaceTextureUpdated(SurfaceTexture surface) {
            }
        });

        findViewById(R.id.captureButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The shutter works once the preview runs.
                if (mCaptureSession != null) {
                    takePicture();
                }
            }
        });

        findViewById(R.id.galleryTextView).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.setType("image/*");
                startActivityForResult(intent, PICK_IMAGE_REQUEST);
            }
        });

        mPageCountTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(CaptureActivity.this, PreviewViewPager.class));
                overridePendingTransition(R.anim.enter_from_right, R.anim.exit_to_left);
            }
        });

        findViewById(R.id.settingsTextView).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(CaptureActivity.this, SettingsActivity.class));
                overridePendingTransition(R.anim.enter_from_right, R.anim.exit_to_left);
            }
        });

        // Without every permission the explanation screen comes first; its answer asks for them.
        for (String permission : PERMISSIONS) {
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                startActivityForResult(new Intent(this, PermissionRequestActivity.class), REQUEST_CAMERA_AND_STORAGE_PERMISSION);
                overridePendingTransition(R.anim.enter_from_bottom, R.anim.exit_to_top);
                break;
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        isVisible = true;
        if (mTextureView.isAvailable()) {
            openCamera();
        }
        showPages();
    }

    @Override
    protected void onPause() {
        super.onPause();
        isVisible = false;
        // Closing the device also closes its session.
        if (mCameraDevice != null) {
            mCameraDevice.close();
            mCameraDevice = null;
            mCaptureSession = null;
        }
        if (mImageReader != null) {
            mImageReader.close();
            mImageReader = null;
        }

        // The add-in of the stored email is told what the app is doing, as the other screens do.
        if (Utils.isApplicationSentToBackground(getApplicationContext())) {
            appStatus = getString(R.string.Open_Your_Addin);
        } else if (BitmapUtils.captureOriginalImagePathsList.size() > 0) {
            appStatus = getString(R.string.Getting_Things_Done);
        } else {
            appStatus = getString(R.string.Ready_To_Capture);
        }
        String emailAddress = getSharedPreferences(getString(R.string.pref_file_name), MODE_PRIVATE).getString(getString(R.string.email_address), "");
        if (!emailAddress.equals("")) {
            VolleyCalls.sendNotificationUpdate(this, notificationUpdate, emailAddress, appStatus);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CAMERA_AND_STORAGE_PERMISSION && resultCode == RESULT_OK && data.getStringExtra("isAllow").equals("true")) {
            ActivityCompat.requestPermissions(this, PERMISSIONS, REQUEST_CAMERA_AND_STORAGE_PERMISSION);
        } else if (requestCode == PICK_IMAGE_REQUEST && resultCode == RESULT_OK) {
            try {
                InputStream inputStream = getContentResolver().openInputStream(data.getData());
                byte[] bytes = IOUtils.toByteArray(inputStream);
                inputStream.close();
                addPage(bytes, false);
            } catch (IOException e) {
                Log.e(TAG, "Picture not read", e);
                Toast.makeText(getApplicationContext(), "Picture not read", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * One thumbnail a captured page, each opening RetakeActivity on its page, and the page count.
     */
    private void showPages() {
        mPagesLinearLayout.removeAllViews();
        int size = mPagesLinearLayout.getLayoutParams().height;
        for (int i = 0; i < BitmapUtils.captureOriginalImagePathsList.size(); i++) {
            final int position = i;
            String path = BitmapUtils.captureOriginalImagePathsList.get(i).getFinalImagePath();
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, options);
            options.inSampleSize = BitmapUtils.calculateInSampleSize(options, size, size);
            options.inJustDecodeBounds = false;

            ImageView thumbnail = new ImageView(this);
            thumbnail.setImageBitmap(BitmapFactory.decodeFile(path, options));
            thumbnail.setRotation(BitmapUtils.angleOfExifRotatoin(BitmapUtils.getExifRotation(path)));
            thumbnail.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(CaptureActivity.this, RetakeActivity.class);
                    intent.putExtra("Position", position);
                    startActivity(intent);
                }
            });
            mPagesLinearLayout.addView(thumbnail, size, size);
        }
        mPageCountTextView.setText("" + BitmapUtils.captureOriginalImagePathsList.size());
        mPageCountTextView.setVisibility(BitmapUtils.captureOriginalImagePathsList.size() > 0 ? View.VISIBLE : View.INVISIBLE);
    }

    private void openCamera() {
        CameraManager manager = (CameraManager) getSystemService(Context.CAMERA_SERVICE);
        try {
            String cameraId = manager.getCameraIdList()[0];
            CameraCharacteristics characteristics = manager.getCameraCharacteristics(cameraId);
            StreamConfigurationMap map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
            mSensorOrientation = characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);

            // Pages are the largest JPEG the camera makes; the preview is the largest preview size
            // of the same shape (at most 1920x1080), else the first one.
            Size largest = new Size(0, 0);
            for (Size size : map.getOutputSizes(ImageFormat.JPEG)) {
                if (size.getWidth() * size.getHeight() > largest.getWidth() * largest.getHeight()) {
                    largest = size;
                }
            }
            mPreviewSize = map.getOutputSizes(SurfaceTexture.class)[0];
            for (Size size : map.getOutputSizes(SurfaceTexture.class)) {
                if (size.getWidth() <= 1920 && size.getHeight() <= 1080 && size.getWidth() * largest.getHeight() == size.getHeight() * largest.getWidth()) {
                    mPreviewSize = size;
                    break;
                }
            }
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                mTextureView.setAspectRatio(mPreviewSize.getWidth(), mPreviewSize.getHeight());
            } else {
                mTextureView.setAspectRatio(mPreviewSize.getHeight(), mPreviewSize.getWidth());
            }

            mImageReader = ImageReader.newInstance(largest.getWidth(), largest.getHeight(), ImageFormat.JPEG, 2);
            mImageReader.setOnImageAvailableListener(new ImageReader.OnImageAvailableListener() {
                @Override
                public void onImageAvailable(ImageReader reader) {
                    Image image = reader.acquireNextImage();
                    ByteBuffer buffer = image.getPlanes()[0].getBuffer();
                    byte[] bytes = new byte[buffer.remaining()];
                    buffer.get(bytes);
                    image.close();
                    addPage(bytes, true);
                }
            }, mHandler);

            manager.openCamera(cameraId, new CameraDevice.StateCallback() {
                @Override
                public void onOpened(CameraDevice camera) {
                    mCameraDevice = camera;
                    startPreview();
                }

                @Override
                public void onDisconnected(CameraDevice camera) {
                    camera.close();
                    mCameraDevice = null;
                }

                @Override
                public void onError(CameraDevice camera, int error) {
                    camera.close();
                    mCameraDevice = null;
                }
            }, mHandler);
        } catch (CameraAccessException | SecurityException e) {
            Log.e(TAG, "Camera not opened", e);
        }
    }

    private void startPreview() {
        try {
            SurfaceTexture texture = mTextureView.getSurfaceTexture();
            texture.setDefaultBufferSize(mPreviewSize.getWidth(), mPreviewSize.getHeight());
            Surface surface = new Surface(texture);
            final CaptureRequest.Builder builder = mCameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
            builder.addTarget(surface);
            builder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);

            mCameraDevice.createCaptureSession(Arrays.asList(surface, mImageReader.getSurface()), new CameraCaptureSession.StateCallback() {
                @Override
                public void onConfigured(CameraCaptureSession session) {
                    mCaptureSession = session;
                    try {
                        session.setRepeatingRequest(builder.build(), null, mHandler);
                    } catch (CameraAccessException e) {
                        Log.e(TAG, "Preview not started", e);
                    }
                }

                @Override
                public void onConfigureFailed(CameraCaptureSession session) {
                    Toast.makeText(getApplicationContext(), "Camera failed", Toast.LENGTH_LONG).show();
                }
            }, mHandler);
        } catch (CameraAccessException e) {
            Log.e(TAG, "Preview not started", e);
        }
    }

    private void takePicture() {
        try {
            CaptureRequest.Builder builder = mCameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE);
            builder.addTarget(mImageReader.getSurface());
            builder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
            // The JPEG's EXIF orientation, which the crop screen reads, for the way the phone is held.
            builder.set(CaptureRequest.JPEG_ORIENTATION, (mSensorOrientation - getWindowManager().getDefaultDisplay().getRotation() * 90 + 360) % 360);
            mCaptureSession.capture(builder.build(), null, mHandler);
        } catch (CameraAccessException e) {
            Log.e(TAG, "Picture not taken", e);
        }
    }

    /**
     * Writes the picture as the page's original, final and apply-filter files (one name in the
     * folders Original, Final and ApplyFilter; the crop rewrites the last two) and hands the page
     * on.
     */
    void addPage(byte[] bytes, boolean isCapture) {
        String name = UUID.randomUUID().toString() + ".jpg";
        File original = new File(getFilesDir() + "/Original", name);
        File finalImage = new File(getFilesDir() + "/Final", name);
        File applyFilterImage = new File(getFilesDir() + "/ApplyFilter", name);
        try {
            FileUtils.writeByteArrayToFile(original, bytes);
            FileUtils.writeByteArrayToFile(finalImage, bytes);
            FileUtils.writeByteArrayToFile(applyFilterImage, bytes);
        } catch (IOException e) {
            Log.e(TAG, "Page not saved", e);
            Toast.makeText(getApplicationContext(), "Page not saved", Toast.LENGTH_LONG).show();
            return;
        }
        onPageTaken(new E365Image(original.getPath(), finalImage.getPath(), applyFilterImage.getPath(),
                BitmapUtils.angleOfExifRotatoin(BitmapUtils.getExifRotation(original.getPath())), ColourFormat.COLOUR, isCapture));
    }

    /** A new page is appended and cropped. */
    void onPageTaken(E365Image page) {
        BitmapUtils.captureOriginalImagePathsList.add(page);
        openCropScreen(BitmapUtils.captureOriginalImagePathsList.size() - 1);
    }

    /** The crop screen for the page, with the extras PreviewViewPager's crop button gives it. */
    void openCropScreen(int pageNumber) {
        E365Image page = BitmapUtils.captureOriginalImagePathsList.get(pageNumber);
        Intent intent = new Intent(this, PreviewActivity.class);
        intent.putExtra("imagepath", page.getOriginalimagePath());
        intent.putExtra("finalimagepath", page.getFinalImagePath());
        intent.putExtra("applyfilterimagepath", page.getmApplyFilterImagePath());
        intent.putExtra("pagenumber", "" + pageNumber);
        startActivity(intent);
        overridePendingTransition(R.anim.enter_from_bottom, R.anim.exit_to_top);
    }
}
