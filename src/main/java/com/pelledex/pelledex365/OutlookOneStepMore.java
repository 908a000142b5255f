/*
 * Full-screen information screen with no result of its own: it styles four text views with two
 * asset fonts, opens one of two fixed web addresses in an outside app when either link text is
 * tapped, and closes when the close image is tapped.
 */
package com.pelledex.pelledex365;

import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

public class OutlookOneStepMore extends AppCompatActivity {
    String notificationUpdate;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Hides the status bar for this screen only.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_outlook_one_step_more);

        TextView tv7 = (TextView) findViewById(R.id.textView7);
        TextView tv8 = (TextView) findViewById(R.id.textView8);
        TextView tvPelledexWeb = (TextView) findViewById(R.id.pelledex365WebTextView);
        TextView tvDownload = (TextView) findViewById(R.id.dwnload365TextView);

        notificationUpdate = "https://" + getString(R.string.pelledexDomain) + "/api/research/mobilecapture.asmx/statusMessage";

        // The first font goes on textView7 alone; the second goes on the other three text views.
        Typeface font = Typeface.createFromAsset(getAssets(), "VarelaRound-Regular.ttf");
        Typeface font1 = Typeface.createFromAsset(getAssets(), "FiraSans-Book.otf");

        tv7.setTypeface(font);
        tv8.setTypeface(font1);
        tvPelledexWeb.setTypeface(font1);
        tvDownload.setTypeface(font1);


        findViewById(R.id.pelledex365WebTextView).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ACTION_VIEW with an http URI hands the page to whichever installed app handles
                // web links; if none exists, startActivity throws ActivityNotFoundException.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.capture-app.example/"));
                startActivity(intent);
            }
        });

        findViewById(R.id.dwnload365TextView).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.capture-app.example/download"));
                startActivity(intent);
            }
        });

        findViewById(R.id.closeImageView).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only closes this screen, returning to the activity beneath it in the back stack.
                finish();
            }
        });
    }
}
