/*
 * Shows two add-account rows and leaves each one enabled only while its credential is unset in the
 * app's named preference file. onCreate reads the stored email address and username once. A
 * non-empty email disables the first row, swaps in a disabled icon, greys its label and hides its
 * arrow; a non-empty username does the same to the second row but keeps its arrow.
 * nextAddOutlookPage and nextAddPelledexPage take a View and open the two add screens with a
 * right-to-left slide. Going back, by the toolbar button or the system key, returns to
 * SettingsActivity with CLEAR_TOP.
 */
package com.pelledex.pelledex365;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelledex.pelledex365.utils.BitmapUtils;
import com.pelledex.pelledex365.utils.DeviceSpec;

/**
 * Lets the user add an Outlook or Pelledex account, greying out any kind that is already set up.
 */
public class SelectAddAccountActivity extends AppCompatActivity {

    @Override
    protected void onCreate( Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView( R.layout.activity_select_add_account );

        final Toolbar toolbar = ( Toolbar ) findViewById( R.id.mainToolBar );

        TextView title = (TextView) toolbar.findViewById(R.id.toolbar_title);
        title.setText("Add Account");
        toolbar.setVisibility(View.VISIBLE);

        ImageView back = (ImageView) toolbar.findViewById(R.id.toolbarBackButton);

        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                // CLEAR_TOP goes back to an existing SettingsActivity in the task by removing the
                // screens above it; only this path sends the "to_settings" extra, while
                // onBackPressed does not.
                final Intent intent = new Intent(SelectAddAccountActivity.this, SettingsActivity.class);
                intent.putExtra("destination","to_settings");
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                // The left-entering animation marks this as backward navigation, the mirror of the
                // right-entering slide used by the forward handlers.
                overridePendingTransition(R.anim.enter_from_left, R.anim.exit_to_right);

            }
        });

        setSupportActionBar( toolbar );
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        RelativeLayout tb = (RelativeLayout) toolbar.getParent();


        DeviceSpec.makeTransparentStatusBar(this);
        DeviceSpec.getStatusBarHeight(this);


        // Read once at creation, so the rows do not update if an account is added while this
        // screen stays alive.
        SharedPreferences prefManager = getSharedPreferences(getString(R.string.pref_file_name), Context.MODE_PRIVATE);
        String emailAddress = prefManager.getString(getString(R.string.email_address), "");
        String pelledexUsername = prefManager.getString(getString(R.string.pelledex_username), "");




        TextView o365 = (TextView) findViewById(R.id.OutlookLabel);
        TextView pelledex = (TextView) findViewById(R.id.textView1);


        Typeface myTypeface = Typeface.createFromAsset(getAssets(), "VarelaRound-Regular.ttf");
        Typeface firaTypeface = Typeface.createFromAsset(getAssets(), "FiraSans-Book.otf");

        o365.setTypeface(firaTypeface);
        pelledex.setTypeface(firaTypeface);
        title.setTypeface(myTypeface);

        // An empty string, which is also the default for a missing key, means no account of this
        // kind; any stored value disables the row.
        if (!emailAddress.equals("")) {

            LinearLayout nexto365 = (LinearLayout) findViewById(R.id.linearHoriOutlookLayout);
            // The row layout is disabled here; the icon, colour and arrow changes that follow are
            // visual only.
            nexto365.setEnabled(false);

            //Change outlook icon
            ImageView micImageView = (ImageView) findViewById(R.id.addAccountIconImageView);
            // The disabled icon is decoded down toward 100 by 100 from the drawable resource
            // instead of being loaded at full size.
            Bitmap micImage = BitmapUtils.decodeSampledBitmapFromResource(getResources(), R.drawable.icmicrosoft_disabled, 100, 100);
            micImageView.setImageBitmap(micImage);

            //Change outlook  text color
            TextView o365Label = (TextView) findViewById(R.id.OutlookLabel);
            o365Label.setTextColor(Color.parseColor("#7f7f7f"));

            ImageView next1 = (ImageView) findViewById(R.id.nextAddAccountIconImageView);
            // INVISIBLE keeps the arrow's space in the layout, so the row's other views do not
            // shift.
            next1.setVisibility(View.INVISIBLE);


        }

        // The Pelledex row is disabled the same way, but its arrow stays visible.
        if (!pelledexUsername.equals("")) {

            //Change LinearLayout
            LinearLayout nexto365 = (LinearLayout) findViewById(R.id.linearHoriPelledexLayout);
            nexto365.setEnabled(false);

            //Change Pelledex icon
            ImageView micImageView = (ImageView) findViewById(R.id.addPelledexIconImageView);
            Bitmap micImage = BitmapUtils.decodeSampledBitmapFromResource(getResources(), R.drawable.icnadocdisabled, 100, 100);
            micImageView .setImageBitmap(micImage);

            //Change Pelledex text color
            TextView pelledexLabel = (TextView) findViewById(R.id.textView1);
            pelledexLabel.setTextColor(Color.parseColor("#7f7f7f"));

        }
    }
    /**
     * Starts the email-account add screen on top of this one without finishing it, so back returns
     * here.
     */
    public void nextAddOutlookPage(View v) {

        final Intent intent = new Intent(SelectAddAccountActivity.this, OutlookEmailAddingActivity.class);
        startActivity(intent);
        overridePendingTransition(R.anim.enter_from_right, R.anim.exit_to_left);

    }

    public void nextAddPelledexPage(View v) {


        // The intent is built from the application context but launched through this activity, so
        // it joins the current task as usual.
        final Intent intent = new Intent(getApplicationContext(), PelledexAddAccount.class);
        startActivity(intent);
        overridePendingTransition(R.anim.enter_from_right, R.anim.exit_to_left);


    }

    @Override
    public void onBackPressed() {

        // super.onBackPressed finishes this activity first; the start that follows then brings
        // SettingsActivity forward with CLEAR_TOP and no destination extra.
        super.onBackPressed();
        final Intent intent = new Intent(SelectAddAccountActivity.this, SettingsActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);

        overridePendingTransition(R.anim.enter_from_left, R.anim.exit_to_right);
    }
}
