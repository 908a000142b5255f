/*
 * Screen where the user confirms or edits the server URL and then starts sign-in. onCreate reads
 * the launch extras, loads the saved URL and authorization URL from shared preferences and puts
 * the URL in the edit field. The Change and Done toolbar buttons switch the field between editing
 * and locked; Done also normalizes the URL and saves it. Connect checks for a network and a
 * well-formed URL, then starts WebViewActivity with the login API URL and the launch context. The
 * listeners and onResume share the et, connectBtn, changeBtn and doneBtn fields, and onPause posts
 * a status message for the stored email address.
 */
package com.pelledex.pelledex365;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Patterns;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelledex.pelledex365.utils.BitmapUtils;
import com.pelledex.pelledex365.utils.DeviceSpec;
import com.pelledex.pelledex365.utils.Utils;

import pl.droidsonroids.gif.GifTextView;

public class PelledexAddAccount extends AppCompatActivity  {

    TextView enterurl;
    EditText et;
    /**
     * Stays empty when no authorization URL is saved; otherwise it is that URL plus the logout
     * path. It is passed to WebViewActivity on Connect.
     */
    public String pelledexLogoutUrl;
    Button connectBtn;
    Dialog invalidURLDialog,noNetworkDialog;
    TextView changeBtn,doneBtn;
    /**
     * uploadDirectly is "No" when the activity starts without extras and "Yes" when
     * PelledexLoginActivity opens it. It decides where the back arrow goes and is forwarded as
     * "Upload".
     */
    private String url, uploadDirectly, docType;
    Dialog emptyUrlDialog;
    /**
     * apiUrlString is rebuilt on every valid Connect tap from the entered URL and the getLoginUrl
     * resource.
     */
    String connectUserUrl, accessTokenUrl, apiUrlString;
    /**
     * Status endpoint on the pelledexDomain host. onPause uses it.
     */
    public String notificationUpdate;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pelledex_add_account);



        // Both extras are optional. With no bundle at all, only uploadDirectly gets a default, and
        // docType stays null.
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            uploadDirectly = bundle.getString("UploadDirectly");
            docType = bundle.getString("DocType");
        } else {
            uploadDirectly = "No";
        }

        Toolbar toolbar = (Toolbar) findViewById(R.id.mainToolBar);
        TextView title = (TextView) toolbar.findViewById(R.id.toolbar_title);
        title.setText("DocVault");

        toolbar.setVisibility(View.VISIBLE);

        ImageView backButton = (ImageView) toolbar.findViewById(R.id.toolbarBackButton);



        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        notificationUpdate = "https://" + getString(R.string.pelledexDomain) + "/api/research/mobilecapture.asmx/statusMessage";
        final GifTextView gif = (GifTextView) findViewById(R.id.spingif);
        gif.setVisibility(View.INVISIBLE);
        SharedPreferences sharedPrefs = getSharedPreferences(getString(R.string.pref_file_name), MODE_PRIVATE);
        // Falls back to the default portal URL when no URL was ever saved.
        url = sharedPrefs.getString(getString(R.string.pelledex_url), "https://portal.docvault.example");

        String authorizationUrl = sharedPrefs.getString(getString(R.string.auth_url), "");
        // An empty default means no login happened that stored an authorization URL, so no logout
        // URL is built. For example, a stored value A gives "A/oauth2/logout.aspx".
        if (!authorizationUrl.equals("")) {
            pelledexLogoutUrl = authorizationUrl + "/oauth2/logout.aspx";
        } else {
            pelledexLogoutUrl = "";
        }

        et = (EditText) findViewById(R.id.urlEditText);
        String getUrlEnteredByUser = et.getText().toString();

        connectBtn = (Button) findViewById(R.id.connectbtn);
        enterurl = (TextView) findViewById(R.id.enterUrlTextView);
        doneBtn = (TextView) toolbar.findViewById(R.id.doneButtonTV);
        changeBtn = (TextView) toolbar.findViewById(R.id.changeButtonTV);
        changeBtn.setVisibility(View.VISIBLE);
        changeBtn.setTextColor(Color.parseColor("#f6f6f6"));



        DeviceSpec.getStatusBarHeight(this);

        // The toolbar's parent gets a minimum height equal to the toolbar's declared layout
        // height. The cast requires that parent to be a RelativeLayout, and the null check covers
        // a toolbar with no parent.
        RelativeLayout layout = (RelativeLayout) toolbar.getParent();

        if (layout != null) {
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) toolbar.getLayoutParams();
            layout.setMinimumHeight(params.height);
        }


        DeviceSpec.makeTransparentStatusBar(this);

        final TextView textView = (TextView) findViewById(R.id.textView);
        EditText urlEditText = (EditText) findViewById(R.id.urlEditText);


        Typeface firaSansFont = Typeface.createFromAsset(getAssets(), "FiraSans-Book.otf");
        Typeface varelaRoundFont = Typeface.createFromAsset(getAssets(), "VarelaRound-Regular.ttf");

        textView.setTypeface(firaSansFont);
        urlEditText.setTypeface(firaSansFont);
        connectBtn.setTypeface(firaSansFont);
        title.setTypeface(firaSansFont);

        // title is set twice, and this later VarelaRound call replaces the FiraSans one set just
        // above.
        doneBtn.setTypeface(varelaRoundFont);
        changeBtn.setTypeface(varelaRoundFont);
        title.setTypeface(varelaRoundFont);

        //Here we set the saved url or, if it is empty, the default portal url.

        EditText urlEditText1 = (EditText) findViewById(R.id.urlEditText);

        // url is empty only if an empty string was stored. Done never stores one, because it
        // substitutes the default portal URL.
        if (!url.equals("")) {
            urlEditText1.setText(url);
        } else {
            urlEditText1.setText(getString(R.string.portalurl));
        }


        // With "No", this activity finishes and slides out to the right. Otherwise it opens
        // PelledexLoginActivity with the same docType and does not finish this one.
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (uploadDirectly.equals("No")) {
                    finish();
                    overridePendingTransition(R.anim.enter_from_left, R.anim.exit_to_right);
                } else {
                    Intent intent = new Intent(PelledexAddAccount.this, PelledexLoginActivity.class);
                    intent.putExtra("DocType", docType);
                    startActivity(intent);
                    overridePendingTransition(R.anim.enter_from_left, R.anim.exit_to_right);
                }
            }
        });



        // Editing starts here. Connect is disabled and greyed to #dfdfdf, so a half-typed URL
        // cannot be submitted until Done is tapped.
        changeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                et.setEnabled(true);
                et.requestFocus();
                doneBtn.setVisibility(View.VISIBLE);
                changeBtn.setVisibility(View.GONE);
                enterurl.setVisibility(View.VISIBLE);
                connectBtn.setEnabled(false);
                connectBtn.setTextColor(Color.parseColor("#dfdfdf"));
            }
        });

        doneBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                et.setEnabled(false);
                doneBtn.setVisibility(View.GONE);
                changeBtn.setVisibility(View.VISIBLE);
                enterurl.setVisibility(View.INVISIBLE);
                connectBtn.setEnabled(true);
                connectBtn.setTextColor(Color.parseColor("#7f7f7f"));
                String urlString = et.getText().toString();
                if (!urlString.equals("")) {
                    if (urlString.contains("https://") || urlString.contains("http://")) {
                        et.setText(urlString);
                    } else {
                        urlString = "https://" + urlString;
                        et.setText(urlString);
                    }
                } else {
                    urlString="https://portal.docvault.example";
                    et.setText("https://portal.docvault.example");
                }

                // Saving the normalized value here lets the next onCreate prefill the field with
                // it.
                SharedPreferences sharedPrefs = getSharedPreferences(getString(R.string.pref_file_name), MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPrefs.edit();
                editor.putString(getResources().getString(R.string.pelledex_url), urlString);
                // commit() writes synchronously, so the next read of pelledex_url in onCreate sees
                // this value.
                editor.commit();
            }
        });


        connectBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The network check comes first. Without a network, only the dialog is shown and
                // the button states stay as they are.
                if (Utils.isNetworkAvailable(getApplicationContext())) {
                    // The spinner shows while launching. In the invalid-URL path it stays visible
                    // until the dialog's OK is tapped.
                    gif.setVisibility(View.VISIBLE);
                    et = (EditText) findViewById(R.id.urlEditText);
                    final String urlEditTextVal = et.getText().toString();

                    // Patterns.WEB_URL must match the whole string. For example, text containing a
                    // space fails and shows the invalid-URL dialog instead of launching.
                    if (Patterns.WEB_URL.matcher(urlEditTextVal).matches()) {

                        // Connect, Change and the field are locked before launching. Because et is
                        // now disabled, onResume re-enables Connect when the user returns.
                        connectBtn.setEnabled(false);
                        connectBtn.setTextColor(Color.parseColor("#dfdfdf"));
                        changeBtn.setEnabled(false);
                        et.setEnabled(false);


                        apiUrlString = urlEditTextVal + getString(R.string.getLoginUrl);
                        // Passes the logout URL, the login API URL, the upload mode, the document
                        // type and the raw entered URL under the keys shown.
                        Intent intent = new Intent(getApplicationContext(), WebViewActivity.class);
                        intent.putExtra("logoutUrl", pelledexLogoutUrl);
                        intent.putExtra("apiUrlString", apiUrlString);
                        intent.putExtra("Upload", uploadDirectly);
                        intent.putExtra("DocType", docType);
                        intent.putExtra("urlEditTextVal", urlEditTextVal);
                        startActivity(intent);
                        // The screen slides in from the right, the reverse of the left-slide used
                        // when going back.
                        overridePendingTransition(R.anim.enter_from_right, R.anim.exit_to_left);
                        gif.setVisibility(View.INVISIBLE);
                        changeBtn.setEnabled(true);
                        changeBtn.setTextColor(Color.parseColor("#f6f6f6"));

                    } else {

                        // prepareInvalidUrlDialog must run first because it assigns
                        // invalidURLDialog; a new dialog is built on every failed attempt.
                        prepareInvalidUrlDialog();
                        invalidURLDialog.show();

                        WindowManager.LayoutParams wmlp = new WindowManager.LayoutParams();
                        wmlp.copyFrom(invalidURLDialog.getWindow().getAttributes());
                        invalidURLDialog.getWindow().setAttributes(wmlp);

                        // A transparent window background leaves only the dialog layout's own
                        // drawing visible.
                        invalidURLDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));


                        // OK undoes the launch lockout: Connect and Change are re-enabled and the
                        // spinner is removed. The field stays disabled.
                        invalidURLDialog.findViewById(R.id.okTextView).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                invalidURLDialog.dismiss();
                                connectBtn.setEnabled(true);
                                connectBtn.setTextColor(Color.parseColor("#7f7f7f"));
                                gif.setVisibility(View.GONE);
                                changeBtn.setEnabled(true);
                                changeBtn.setTextColor(Color.parseColor("#f6f6f6"));


                            }
                        });

                    }
                } else {
                    // A fresh dialog is built on each tap without a network; its OK button only
                    // dismisses it.
                    prepareNoNetworkDialog();
                    noNetworkDialog.show();

                    WindowManager.LayoutParams wmlp = new WindowManager.LayoutParams();
                    wmlp.copyFrom(noNetworkDialog.getWindow().getAttributes());
                    noNetworkDialog.getWindow().setAttributes(wmlp);

                    noNetworkDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

                    noNetworkDialog.findViewById(R.id.okTextView).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            noNetworkDialog.dismiss();

                        }
                    });


                }
            }
        });
    }


    /**
     * Builds a new invalid-URL dialog and applies the two asset fonts each time it is called. The
     * caller shows it afterwards.
     */
    public void prepareInvalidUrlDialog() {
        invalidURLDialog = new Dialog(this);
        invalidURLDialog.setContentView(R.layout.cannot_connect_to_url);
        TextView textView = (TextView) invalidURLDialog.findViewById(R.id.textView11);
        TextView okTV = (TextView) invalidURLDialog.findViewById(R.id.okTextView);
        Typeface varelaRound = Typeface.createFromAsset(getAssets(), "VarelaRound-Regular.ttf");
        Typeface firaSans = Typeface.createFromAsset(getAssets(), "FiraSans-Book.otf");
        textView.setTypeface(varelaRound);
        okTV.setTypeface(firaSans);

    }

    /**
     * Same pattern as prepareInvalidUrlDialog, with a second message line also set in VarelaRound.
     */
    public void prepareNoNetworkDialog() {
        noNetworkDialog = new Dialog(this);
        noNetworkDialog.setContentView(R.layout.no_network_dialog);
        TextView textView = (TextView) noNetworkDialog.findViewById(R.id.textView11);
        TextView textView6 = (TextView) noNetworkDialog.findViewById(R.id.textView6);
        TextView okTV = (TextView) noNetworkDialog.findViewById(R.id.okTextView);
        Typeface varelaRound = Typeface.createFromAsset(getAssets(), "VarelaRound-Regular.ttf");
        Typeface firaSans = Typeface.createFromAsset(getAssets(), "FiraSans-Book.otf");
        textView.setTypeface(varelaRound);
        textView6.setTypeface(varelaRound);
        okTV.setTypeface(firaSans);

    }

    /**
     * Same construction pattern for the empty-URL layout; it assigns emptyUrlDialog.
     */
    public void prepareCannotBeEmptyDialog() {
        emptyUrlDialog = new Dialog(this);
        emptyUrlDialog.setContentView(R.layout.urlcannotbeemptydialog);
        TextView textView = (TextView) emptyUrlDialog.findViewById(R.id.textView11);
        TextView okTV = (TextView) emptyUrlDialog.findViewById(R.id.okTextView);
        Typeface varelaRound = Typeface.createFromAsset(getAssets(), "VarelaRound-Regular.ttf");
        Typeface firaSans = Typeface.createFromAsset(getAssets(), "FiraSans-Book.otf");
        textView.setTypeface(varelaRound);
        okTV.setTypeface(firaSans);

    }

    /**
     * Nothing is sent when no email is stored. Otherwise the message depends on the state:
     * Open_Your_Addin when the app goes to the background, Getting_Things_Done when captured image
     * paths exist, and Ready_To_Capture in any other case.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (Utils.isApplicationSentToBackground(getApplicationContext())) {
            SharedPreferences shared = getSharedPreferences(getString(R.string.pref_file_name), MODE_PRIVATE);
            String emailId = shared.getString(getString(R.string.email_address), "");

            if (!emailId.equals("")) {
                VolleyCalls.sendNotificationUpdate(this, notificationUpdate, emailId, getString(R.string.Open_Your_Addin));
            }
        } else {
            SharedPreferences shared = getSharedPreferences(getString(R.string.pref_file_name), MODE_PRIVATE);
            String emailId = shared.getString(getString(R.string.email_address), "");

            if (!emailId.equals("")) {
                if (BitmapUtils.captureOriginalImagePathsList != null && BitmapUtils.captureOriginalImagePathsList.size() > 0) {
                    VolleyCalls.sendNotificationUpdate(this, notificationUpdate, emailId, getString(R.string.Getting_Things_Done));
                } else {
                    VolleyCalls.sendNotificationUpdate(this, notificationUpdate, emailId, getString(R.string.Ready_To_Capture));

                }
            }
        }

    }

    /**
     * Runs on first start and on every return from WebViewActivity. It re-enables the Connect
     * button that was disabled before launching, unless the URL is being edited.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (!et.isEnabled()) {
            connectBtn.setEnabled(true);
            connectBtn.setTextColor(Color.parseColor("#7f7f7f"));
        }
    }

    /**
     * System back finishes the activity, then plays the same left-slide pair as the back arrow's
     * "No" branch.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.enter_from_left, R.anim.exit_to_right);

    }
}
