/*
 * Shows one captured page full size and offers delete, cancel or retake for it. The page index
 * arrives as the "Position" extra and indexes the shared
 * BitmapUtils.captureOriginalImagePathsList. That list supplies the file path, the EXIF rotation,
 * the downsampled bitmap and the "n of total" title. Delete removes the entry from the shared
 * list, then opens PreviewViewPager at a neighbouring page, or CaptureActivity when no pages
 * remain; retake passes the same index to RetakeCaptureActivity. Each delete is reported twice, as
 * a JSON telemetry post through VolleyCalls and as an Analytics event, both built from the email
 * and username kept in preferences.
 */
package com.pelledex.pelledex365;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelledex.pelledex365.utils.BitmapUtils;
import com.pelledex.pelledex365.utils.DeviceSpec;
import com.microsoft.azure.mobile.analytics.Analytics;

import java.text.DateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class RetakeActivity extends AppCompatActivity {

    /**
     * Holds the downsampled page bitmap, which is shown in both the main and the small image view.
     */
    public  Bitmap b;
    SharedPreferences sharedPreferences;
    String emailAddress,pelledexUsername,logsUrl;

    @Override
    protected void onCreate( Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView( R.layout.activity_retake );
        // Defaults to 0, the first page, when the extra is missing; it must be a valid index into
        // the shared path list, or the get calls below throw.
        int position = getIntent().getIntExtra("Position",0);

        final Toolbar toolbar = ( Toolbar ) findViewById( R.id.mainToolBar );
        toolbar.setVisibility(View.VISIBLE);

        ImageView back     = (ImageView) toolbar.findViewById(R.id.toolbarBackButton);
        TextView sendButton = (TextView)  toolbar.findViewById(R.id.sendButton);
        TextView title     = (TextView)  toolbar.findViewById(R.id.toolbar_title);
        // Back and send are disabled and hidden here, leaving the bottom delete, cancel and retake
        // controls as the only actions.
        back.setEnabled(false);
        sendButton.setEnabled(false);
        back.setImageDrawable(getResources().getDrawable(R.drawable.icgrayback));
        sendButton.setVisibility(View.GONE);
        back.setVisibility(View.GONE);
        sendButton.setTextColor(Color.parseColor("#d2d0d0"));

        setSupportActionBar( toolbar );
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        final ImageView imageView = (ImageView) findViewById(R.id.imageImageView);
        final ImageView smallImageView = (ImageView) findViewById(R.id.smallImageView);
        // The small view gets the same bitmap below but stays invisible until delete is tapped.
        smallImageView.setVisibility(View.INVISIBLE);
        ImageView deleteView = (ImageView) findViewById(R.id.deleteImageView);
        TextView cancelView = (TextView) findViewById(R.id.cancelButtonTextView);
        TextView retakeView = (TextView) findViewById(R.id.retakeButtonTextView);


        //set image rotation
        if (BitmapUtils.captureOriginalImagePathsList != null ) {

            String imageName = BitmapUtils.captureOriginalImagePathsList.get(position).getFinalImagePath();
            int exifRotation = BitmapUtils.getExifRotation(imageName);
            // The EXIF orientation code is turned into degrees and applied to the view, so the
            // image is turned on screen and not by re-decoding the file.
            int imageRotation = BitmapUtils.angleOfExifRotatoin(exifRotation);
            imageView.setRotation(imageRotation);
        }

        //set image
        b = decodeSampledBitmap(BitmapUtils.captureOriginalImagePathsList.get(position).getFinalImagePath(), 700, 700);
        // One bitmap object feeds both views, so the small view can appear at delete time without
        // a second decode.
        imageView.setImageBitmap(b);
        smallImageView.setImageBitmap(b);
        // Page numbers are shown counting from 1: position 2 in a list of 5 reads "3 of 5".
        String pagenumberStr = Integer.toString(position+1);

        Typeface myTypeface = Typeface.createFromAsset(getAssets(), "VarelaRound-Regular.ttf");
        title.setTypeface(myTypeface);
        sendButton.setTypeface(myTypeface);
        title.setText(pagenumberStr + " of " +Integer.toString(BitmapUtils.captureOriginalImagePathsList.size()));


        sharedPreferences = getApplicationContext().getSharedPreferences(getString(R.string.pref_file_name), Context.MODE_PRIVATE);
        emailAddress = this.sharedPreferences.getString(getString(R.string.email_address), "");
        pelledexUsername = this.sharedPreferences.getString(getString(R.string.pelledex_username), "");
        // Telemetry endpoint on the domain from string resources; only the delete handler posts to
        // it.
        logsUrl = "https://"  + getString(R.string.pelledexDomain) + "/api/telemetry";




        DeviceSpec.makeTransparentStatusBar(this);
        DeviceSpec.getStatusBarHeight(this);
        RelativeLayout tb = (RelativeLayout) toolbar.getParent();



        //Delete Image
        deleteView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // One tap deletes one page: later taps would remove again at the same position.
                v.setEnabled(false);
                imageView.setVisibility(View.INVISIBLE);
                // Switching from the full image to the small one is the visible delete cue, which
                // the 80 ms delay below keeps on screen.
                smallImageView.setVisibility(View.VISIBLE);

                final Timer timer = new Timer();
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {

                        //remove the record
                        BitmapUtils.captureOriginalImagePathsList.remove(position);
                        // Runs on the Timer's own thread after the entry is removed, so the size
                        // and the index passed on both refer to the shortened list.
                        int size = BitmapUtils.captureOriginalImagePathsList.size();
                        // No pages left, so capture starts again with an empty destination.
                        if (size == 0) {
                            Intent intent = new Intent(RetakeActivity.this, CaptureActivity.class);
                            intent.putExtra("destination","");
                            startActivity(intent);
                        } else {
                            int pagenumber = 0;
                            // Deleting the last page moves back one: removing position 2 of 3
                            // leaves size 2, equal to position, so page 1 opens; removing position
                            // 0 of 3 leaves size 2 and the index stays at 0.
                            if (position == size) { //deleted the last record
                                pagenumber = position - 1;
                            } else {
                                pagenumber = position;
                            }
                            Intent intent = new Intent(RetakeActivity.this, PreviewViewPager.class);
                            intent.putExtra("fromRetake","yes");
                            intent.putExtra("pagenumber", pagenumber);
                            startActivity(intent);

                        }
                        // Ends the timer's thread after its single task; this activity is not
                        // finished here.
                        timer.cancel();

                    }
                }, 80); //delete the image after 80 milisecond to show delete image view


                // Logged at tap time, before the delayed removal has run.
                VolleyCalls.printLog(getApplicationContext(), logsUrl, createJson("MOBILE_APP_ANDROID_PAGE_DELETED"));
                Analytics.trackEvent("MOBILE_APP_ANDROID_PAGE_DELETED", createHashMap());

            }
        });

        //CANCEL BUTTON
        cancelView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Only closes this screen; the shared page list is left unchanged.
                RetakeActivity.this.finish();

            }
        });

        //RETAKE BUTTON
        retakeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                CaptureActivity.isAppStarted = true;

                Intent intent = new Intent(RetakeActivity.this, RetakeCaptureActivity.class);
                intent.putExtra("destination", "");
                intent.putExtra("Retake", true);
                // The current index travels as "pagenumber"; CLEAR_TOP removes any activities
                // above an existing RetakeCaptureActivity in the task.
                intent.putExtra("pagenumber", position);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);

            }
        });
    }


    /*
       * Resizing image size
       */
    private Bitmap decodeSampledBitmap(String imagePath, int reqWidth, int reqHeight) {

        // First decode with inJustDecodeBounds = true to check dimensions
        final BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass reads only the image bounds into options and allocates no pixels, so the
        // sample size is chosen from the real dimensions.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(imagePath, options);

        // Calculate inSampleSize
        options.inSampleSize = BitmapUtils.calculateInSampleSize(options, reqWidth, reqHeight);

        // Decode bitmap with inSampleSize set
        options.inJustDecodeBounds = false;
        // The second pass decodes pixels at the reduced size; BitmapFactory returns null if the
        // file cannot be decoded.
        return BitmapFactory.decodeFile(imagePath, options);

    }

    /**
     * In the delete handler this runs after createJson, so an email or username that was blank
     * already reads "Not Configured" here.
     */
    private Map<String, String> createHashMap() {
        Map<String, String> properties = new HashMap<String, String>();
        properties.put("email", emailAddress);
        properties.put("pelledex", pelledexUsername);

        String dateTime = getDateTime();
        properties.put("user_date_time", dateTime);
        return properties;
    }

    private JSONObject createJson(String key) {

        // Blanks are replaced in the fields themselves, so the substitution lasts for every later
        // call in this activity.
        if (emailAddress.equals("")) {
            emailAddress = "Not Configured";
        }

        if (pelledexUsername.equals("")) {
            pelledexUsername = "Not Configured";
        }

        JSONObject valueObject = new JSONObject();
        JSONObject logObject = new JSONObject();

        try {

            valueObject.put("email", emailAddress);
            valueObject.put("pelledex", pelledexUsername);
            valueObject.put("vendor_id", Build.SERIAL);
            valueObject.put("app_version", "1.1.1");
            String dateTime = getDateTime();
            valueObject.put("user_date_time", dateTime);

            // Resulting shape: {"key": key, "value": {email, pelledex, vendor_id, app_version,
            // user_date_time}}.
            logObject.put("key", key);
            logObject.put("value", valueObject);

        } catch (Exception e) {
            // A failed put still returns logObject, holding whatever fields were set before the
            // failure.
            e.printStackTrace();

        }

        return logObject;

    }

    private String getDateTime() {
        // Uses the device's default locale and time zone, so the string suits display rather than
        // parsing.
        return DateFormat.getDateTimeInstance().format(new Date());
    }
}
