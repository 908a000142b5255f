/*
 * Full-screen prompt shown before uploading, launched with a DocType extra that it keeps only to
 * forward. The login text opens PelledexAddAccount, the info text opens a web page in a browser
 * and the close icon finishes the screen. onPause posts the same status messages as
 * PelledexAddAccount, chosen by whether the app is going to the background and whether captured
 * images exist.
 */
package com.pelledex.pelledex365;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.pelledex.pelledex365.utils.BitmapUtils;
import com.pelledex.pelledex365.utils.Utils;

/**
 * Login prompt shown before uploading. It opens PelledexAddAccount in "UploadDirectly" mode, so that
 * screen's back arrow leads here.
 */
public class PelledexLoginActivity extends AppCompatActivity {

    /**
     * Taken from the launch extras and passed on unchanged to PelledexAddAccount.
     */
    String docType;
    public String notificationUpdate;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fullscreen flag is set before setContentView, so the layout is inflated into a
        // window without a status bar.
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_pelledex_login);


        Intent getDocType = getIntent();
        Bundle extras = getDocType.getExtras();
        // The launching intent must carry extras, because getString is called on the bundle
        // directly.
        docType = extras.getString("DocType");

        notificationUpdate = "https://"+getString(R.string.pelledexDomain)+"/api/research/mobilecapture.asmx/statusMessage";

        TextView login = (TextView) findViewById(R.id.pelledexLoginTextView);
        TextView textView5 = (TextView) findViewById(R.id.whatIsPelledexTextView);

        Typeface firaSnsFont = Typeface.createFromAsset(getAssets(), "FiraSans-Book.otf");
        login.setTypeface(firaSnsFont);
        textView5.setTypeface(firaSnsFont);

        findViewById(R.id.pelledexLoginTextView).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(),PelledexAddAccount.class);
                // "Yes" makes PelledexAddAccount's back arrow return to this screen instead of just
                // finishing.
                intent.putExtra("UploadDirectly","Yes");
                intent.putExtra("DocType",docType);
                startActivity(intent);
            }
        });

        findViewById(R.id.whatIsPelledexTextView).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ACTION_VIEW hands the page to whichever installed app handles web links.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.docvault.example/"));
                startActivity(intent);
            }
        });

        findViewById(R.id.closeImageView).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closes the prompt with the default transition; no custom animation is set here.
                finish();
            }
        });

    }


    /**
     * The message rules match PelledexAddAccount.onPause. Here the capture path list must be
     * non-null, since size() is called on it without a check.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (Utils.isApplicationSentToBackground(getApplicationContext())) {
            SharedPreferences shared = getSharedPreferences(getString(R.string.pref_file_name), MODE_PRIVATE);
            String emailId = shared.getString(getString(R.string.email_address), "");

            if (!emailId.equals("")) {
            VolleyCalls.sendNotificationUpdate(this,notificationUpdate,emailId,getString(R.string.Open_Your_Addin));
            }
        } else {
            SharedPreferences shared = getSharedPreferences(getString(R.string.pref_file_name), MODE_PRIVATE);
            String emailId = shared.getString(getString(R.string.email_address), "");

            if (!emailId.equals("")) {
                if (BitmapUtils.captureOriginalImagePathsList.size() > 0) {
                    VolleyCalls.sendNotificationUpdate(this,notificationUpdate,emailId,getString(R.string.Getting_Things_Done));
                } else {
                    VolleyCalls.sendNotificationUpdate(this,notificationUpdate,emailId,getString(R.string.Ready_To_Capture));

                }
            }
        }

    }
}
