package com.pelledex.pelledex365;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.RequiresApi;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import com.pelledex.pelledex365.callBacks.OnGetUserCompleteListener;
import com.pelledex.pelledex365.callBacks.UserAvailabilityListener;
import com.pelledex.pelledex365.custom.CustomPagerAdapter;
import com.pelledex.pelledex365.custom.TouchImageView;
import com.pelledex.pelledex365.e365emun.ColourFormat;
import com.pelledex.pelledex365.entity.E365Image;
import com.pelledex.pelledex365.utils.BitmapUtils;
import com.pelledex.pelledex365.utils.DeviceSpec;
import com.pelledex.pelledex365.utils.OpencvUtil;
import com.pelledex.pelledex365.utils.Utils;
import com.eralp.circleprogressview.CircleProgressView;

import id.zelory.compressor.Compressor;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONException;

import pl.droidsonroids.gif.GifTextView;

/**
 * This screen shows the pages in BitmapUtils.captureOriginalImagePathsList one at a time. From
 * here the user can rotate, crop or re-filter pages, or send them. It is its own listener for user
 * lookups and availability checks.
 */
public class PreviewViewPager extends AppCompatActivity implements OnGetUserCompleteListener, UserAvailabilityListener
{

    ImageView mCropButtonImageView, mRotateButtonImageView, mApplyFilterButtonImageView;
    
    String getTextPredictionsURL;

    public String USER_EXIST_CHECK_URL, userAvailabilityURL, createPDFURL, attachDocsURL, attachPDFURL, notificationUpdate;
    /**
     * This is static so the upload callbacks can count pages across the whole upload; it is reset
     * before each start.
     */
    public static int mUploadedPageCount;
    public static String pelledexUsername, logsUrl;
    ImageView backbutton;
    LinearLayout tagCloudRoot;
    private LinearLayout bottomBar;
    private TextView sendButton;
    CustomPagerAdapter mCustomPagerAdapter;
    ViewPager mViewPager;
    FrameLayout progressBarfilterFrameLayout;
    String sendDirectlyToPelledexURL;
    String uploadToWorkspaceURL;
    String pelledexUpdateState;
    String url;
    GifTextView progressBar;
    FrameLayout disableScreenFrameLayout;
    String accessToken, thirdPartyAppUploadURL;

    FrameLayout tagsFrame;
    SharedPreferences sharedPreferences;
    private Dialog dialogprogress;
    private Dialog noNetworkDialog;
    int rotate = 1;
    private List<String> mUploadedBlobNames = new ArrayList<>();
    String tagProfileGetDataURL, getReferenceDataURL, getInheritedReferenceData;
    OnGetUserCompleteListener onGetUserCompleteListener;
    UserAvailabilityListener onGetUserAvailabilityListner;
    int E365ImageRotatedAngle = 0;
    String page = "";
    int rotatedAngle = 0;
    private String uploadPelledexStart;
    /**
     * This is shared by every instance and kept between launches of this screen: 1 colour, 2
     * grayscale, 0 black-and-white.
     */
    public static int filterMode = 1;
    /**
     * These two flags let only one rotation run at a time; both are cleared once the rotate task
     * ends.
     */
    private boolean isRotating = false;
    private boolean mIsUpdateExifDataCompleted = true;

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

                        // Pages are brought to the format held in filterMode. The page's own code
                        // uses the same numbering as filterMode: 1 colour, 2 grayscale, 0 (the
                        // else branch) black-and-white. Only targets 2 and 0 are produced below,
                        // so with filterMode 1 the mismatched pages keep their current files.
                        if (filterMode != filterModeCode)
                        {
                            Bitmap bitmap = BitmapUtils.decodeSampledBitmapFile(e365Image.getFinalImagePath());

                            if (filterMode == 2)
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
                            } else if (filterMode == 0)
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




}
