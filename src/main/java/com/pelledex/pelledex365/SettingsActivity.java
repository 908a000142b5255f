/*
 * Builds the settings screen in one pass of onCreate: it styles the views, then reads the shared
 * preferences file to decide which rows appear. On the first run it asks a server through
 * VolleyCalls whether third-party apps are allowed, and the callback stores that answer and the
 * end of the first run in the same preferences. On later runs isThirdPartyAllowed chooses between
 * rebuilding app rows from the JSON list stored under "ThirdPartyApps" and hiding the apps
 * section. The email and Pelledex account rows appear only when their stored names are non-empty,
 * and the add-account row is hidden once both exist. Each other row starts another activity with a
 * slide transition, and both back paths return to CaptureActivity.
 */
package com.pelledex.pelledex365;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pelledex.pelledex365.callBacks.ThirdPartyAppPermissionListener;
import com.pelledex.pelledex365.entity.ThirdPartyApp;
import com.pelledex.pelledex365.utils.BitmapUtils;
import com.pelledex.pelledex365.utils.DeviceSpec;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Settings screen. It shows the linked email and Pelledex accounts read from shared preferences, any
 * saved third-party apps, and links to privacy policy, support, rating and getting started. Both
 * back paths finish this screen and start CaptureActivity.
 */
public class SettingsActivity extends AppCompatActivity {

    Toolbar toolbar;
    LinearLayout privacyPolicyButton;
    LinearLayout rateUsButton;
    LinearLayout supportButton;
    LinearLayout gettingStartedButton;
    SharedPreferences sharedPreferences;
    /**
     * Raw JSON of the saved third-party app list, reloaded from preferences on each onCreate and
     * null when nothing was saved; being static, it is shared by every instance and readable from
     * other classes.
     */
    public static String serializedObject;
    /**
     * Loaded from "areThirdPartyAppsAllowed" with a default of false, so a missing key counts as
     * not allowed.
     */
    Boolean isThirdPartyAllowed;
    /**
     * Loaded from "IsFirstRun" with a default of true; it turns false on disk only after the
     * permission request returns a non-null answer.
     */
    Boolean isFirstRun;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        toolbar = (Toolbar) findViewById(R.id.mainToolBar);
        TextView toolbar_title = (TextView) toolbar.findViewById(R.id.toolbar_title);
        toolbar_title.setText("Settings");
        toolbar.setVisibility(View.VISIBLE);
        setSupportActionBar(toolbar);
        // The title is drawn by the custom toolbar_title view, so the action bar's own title is
        // turned off to keep it from appearing as well.
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        ImageView toolbarBackButton = (ImageView) toolbar.findViewById(R.id.toolbarBackButton);
        toolbarBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // finish runs before CaptureActivity starts, so this screen is removed instead of
                // staying in the back stack under the new one.
                finish();
                Intent intent = new Intent(SettingsActivity.this, CaptureActivity.class);
                startActivity(intent);
                overridePendingTransition(R.anim.enter_from_left, R.anim.exit_to_right);
            }
        });

        //iniialising from layout
        privacyPolicyButton=(LinearLayout)findViewById(R.id.privacyPolicyLinearLayout);
        supportButton=(LinearLayout)findViewById(R.id.supportButtonLinearLayout);
        rateUsButton=(LinearLayout)findViewById(R.id.rateusButtonLinearlayout);
        gettingStartedButton=(LinearLayout)findViewById(R.id.gettingStartedButtonLinearLayout);
        TextView usernameTextView=(TextView)findViewById(R.id.addedEmailAccountTextView);
        TextView pelledexUsernameTextView=(TextView)findViewById(R.id.addedPelledexAccountTextView);
        TextView addAccountTextView=(TextView)findViewById(R.id.addAccountTextView);
        TextView apphelp = (TextView) findViewById(R.id.textView5);
        TextView gettingStartedTV = (TextView) findViewById(R.id.gettingStartedTextView);
        TextView rateus = (TextView) findViewById(R.id.rateTextView);
        TextView pp = (TextView) findViewById(R.id.pp);
        TextView syncedTV = (TextView) findViewById(R.id.synced);
        TextView helpTV = (TextView) findViewById(R.id.help);
        TextView e365TV = (TextView) findViewById(R.id.e365);
        TextView versionTV = (TextView) findViewById(R.id.version);
        TextView addThirdPartyAppTextView = (TextView) findViewById(R.id.addThirdPartyAppTextView);

        // Fonts are loaded from assets each time the screen is created; createFromAsset throws if
        // the named file is not in the assets folder.
        Typeface VarelaRoundRegular = Typeface.createFromAsset(getAssets(), "VarelaRound-Regular.ttf" );
        Typeface FiraSansBook = Typeface.createFromAsset(getAssets(), "FiraSans-Book.otf" );
        toolbar_title.setTypeface(VarelaRoundRegular);
        versionTV.setTypeface(VarelaRoundRegular);
        usernameTextView.setTypeface(FiraSansBook);
        pelledexUsernameTextView.setTypeface(FiraSansBook);
        addAccountTextView.setTypeface(FiraSansBook);
        apphelp.setTypeface(FiraSansBook);
        rateus.setTypeface(FiraSansBook);
        pp.setTypeface(FiraSansBook);
        addThirdPartyAppTextView.setTypeface(FiraSansBook);
        syncedTV.setTypeface(VarelaRoundRegular);
        helpTV.setTypeface(VarelaRoundRegular);
        e365TV.setTypeface(VarelaRoundRegular);

        gettingStartedTV.setTypeface(FiraSansBook);

        DeviceSpec.makeTransparentStatusBar(SettingsActivity.this);

        RelativeLayout toolBarParent = (RelativeLayout) toolbar.getParent();

        int statusBarHeight = DeviceSpec.getStatusBarHeight(SettingsActivity.this);



        final LinearLayout appsLL = (LinearLayout)findViewById(R.id.appsLL);
        final LinearLayout addThirdPartyAppLL = (LinearLayout) findViewById(R.id.addThirdPartyAppLayout);

        String thirdPartyApssBaseUrl = getString(R.string.thirdPartyAppsBaseURL);
        String thirdPartyAppApisAdded = getString(R.string.getThirdPartyAppAllowedURL);

        // The endpoint path is appended directly to the base URL with no separator added, so the
        // two resource strings must join into a valid URL on their own.
        final String thirdPartyAppsUrl = thirdPartyApssBaseUrl+ thirdPartyAppApisAdded;
        // The same file is opened again below to read the account names.
        sharedPreferences = getApplicationContext().getSharedPreferences(getString(R.string.pref_file_name) , Context.MODE_PRIVATE );
        // One editor is created here and captured by the async callback; commit writes
        // synchronously, so the flags are on disk before the view change that follows.
        final SharedPreferences.Editor editor = sharedPreferences.edit();

        isFirstRun = sharedPreferences.getBoolean("IsFirstRun" , true);
        isThirdPartyAllowed = sharedPreferences.getBoolean("areThirdPartyAppsAllowed",false);
        serializedObject = sharedPreferences.getString("ThirdPartyApps",null);
        if(isFirstRun)
        {
            // The callback arrives after onCreate has returned, so until then the apps section
            // keeps whatever visibility the layout gives it.
            VolleyCalls.getThirdPartyAppIntegrationPermission(getApplicationContext(),thirdPartyAppsUrl , new ThirdPartyAppPermissionListener() {
                @Override
                public void onThirdPartyAppPermissionRecieved(Boolean result)
                {
                    // A null answer writes nothing, so IsFirstRun stays true and the request runs
                    // again the next time this screen opens.
                    if (result != null) {
                        // Third-party apps are always treated as not allowed, whatever the server answers
                        result = false;

                        if (result)
                        {
                            editor.putBoolean("areThirdPartyAppsAllowed",true);
                            editor.putBoolean("IsFirstRun" , false);
                            editor.commit();
                            addThirdPartyAppLL.setEnabled(true);
                        }
                        else
                        {
                            editor.putBoolean("areThirdPartyAppsAllowed" , false);
                            // Clearing IsFirstRun means later visits skip the network request and
                            // rely on the stored flag instead.
                            editor.putBoolean("IsFirstRun" , false);
                            editor.commit();
                            appsLL.setVisibility(View.GONE);
                        }
                    }
                }

                @Override
                public void onErrorResponse(String toast)
                {
                    // An error only shows the message; no preference is written, so IsFirstRun
                    // stays true and the next visit retries.
                    Toast.makeText(getApplicationContext(),toast,Toast.LENGTH_LONG).show();
                }
            });
        }
        else
        {
            isThirdPartyAllowed = false;
            if(isThirdPartyAllowed)
            {
                addThirdPartyAppLL.setEnabled(true);
                if(serializedObject != null)
                {

                    // The string is parsed as a JSON array of ThirdPartyApp; the TypeToken keeps
                    // the generic element type that List.class alone would lose, so Gson builds
                    // ThirdPartyApp objects rather than maps.
                    Gson gson = new Gson();
                    Type appListType = new TypeToken<List<ThirdPartyApp>>(){}.getType();
                    List<ThirdPartyApp> appList = gson.fromJson(serializedObject,appListType);
                    LayoutInflater inflater = (LayoutInflater) getApplicationContext()
                            .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    // The separator is shown whenever a stored list exists, even when that list
                    // turns out to be empty.
                    findViewById(R.id.separatorr).setVisibility(View.VISIBLE);

                    if(appList.size()!=0){

                        // Rows are appended in list order, so the page shows the apps in the order
                        // they were saved.
                        for (int i = 0; i < appList.size(); i++)
                        {
                            addAppToSettingsPage(appList.get(i),inflater);
                        }


                    }
                }
            }
            else
                appsLL.setVisibility(View.GONE);
        }





        privacyPolicyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(SettingsActivity.this, PrivacyPolicyActivity.class);
                startActivity(intent);
                overridePendingTransition(R.anim.enter_from_right, R.anim.exit_to_left);
            }
        });

        supportButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ACTION_SEND with the message/rfc822 type targets email clients, and setPackage
                // below narrows the target to that one package, so no chooser is shown.
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("message/rfc822");
                intent.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@mail.example"});
                intent.putExtra(Intent.EXTRA_SUBJECT, "Pelledex 365 Mobile Android");
                // The body is the versionInEmailBody string resource; the empty strings around it
                // only force string concatenation and add nothing.
                intent.putExtra(Intent.EXTRA_TEXT, "" + getResources().getString(R.string.versionInEmailBody) + "");
                intent.setPackage("com.google.android.gm");

                startActivity(intent);
                overridePendingTransition(R.anim.enter_from_right, R.anim.exit_to_left);
            }
        });

        rateUsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The application context is used only for getPackageName inside rateApp; the
                // activity itself starts the intent.
                rateApp(getApplicationContext());
            }
        });

        gettingStartedButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Any exception while starting the screen is printed and swallowed, leaving the
                // user on Settings with no message.
                try {
                    startActivity(new Intent(SettingsActivity.this, GettingStartedActivity.class));
                    overridePendingTransition(R.anim.enter_from_right, R.anim.exit_to_left);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        //Reading outlook account and pelledex account from preferences
        SharedPreferences prefs = getSharedPreferences(getString(R.string.pref_file_name), Context.MODE_PRIVATE);
        // Missing keys come back as empty strings, which every check below treats as no account.
        String emailAddress = prefs.getString(getString(R.string.email_address), "");
        String pelledexUserName = prefs.getString(getString(R.string.pelledex_username), "");

        //enabling views according to account type.
        if (emailAddress.equals("") != true) {
            TextView addedEmailAccountTextView = (TextView) findViewById(R.id.addedEmailAccountTextView);
            addedEmailAccountTextView.setText(emailAddress);
            View outlookSeparator=(View)findViewById(R.id.separator);
            outlookSeparator.setVisibility(View.VISIBLE);

            if (checkingIsOutlook(emailAddress)) {
                ImageView accountOutlookIcon = (ImageView) findViewById(R.id.accountOutlookIconImageView);
                accountOutlookIcon.setImageBitmap(BitmapUtils.decodeSampledBitmapFromResource(getResources(), R.drawable.icoutlook, 100, 100));
                LinearLayout yourOutlook=(LinearLayout)findViewById(R.id.outlookLayout);
                yourOutlook.setVisibility(View.VISIBLE);

            } else
            {
                ImageView accountOutlookIcon = (ImageView) findViewById(R.id.accountOutlookIconImageView);
                accountOutlookIcon.setImageBitmap(BitmapUtils.decodeSampledBitmapFromResource(getResources(), R.drawable.icoffice365, 100, 100));
                LinearLayout yourOutlook=(LinearLayout)findViewById(R.id.outlookLayout);
                yourOutlook.setVisibility(View.VISIBLE);
            }

        }else
        {
            LinearLayout yourOutlook=(LinearLayout)findViewById(R.id.outlookLayout);
            yourOutlook.setVisibility(View.GONE);
        }



        if (pelledexUserName.equals("") != true)
        {
            ((TextView) findViewById(R.id.addedPelledexAccountTextView)).setText(pelledexUserName);
            LinearLayout yourPelledex=(LinearLayout)findViewById(R.id.pelledexLayout);
            yourPelledex.setVisibility(View.VISIBLE);
            View pelledexSeparator=(View)findViewById(R.id.separator1);
            pelledexSeparator.setVisibility(View.VISIBLE);
        }else
        {LinearLayout yourPelledex=(LinearLayout)findViewById(R.id.pelledexLayout);
            yourPelledex.setVisibility(View.GONE);}

        boolean outlook = false;
        boolean pelledex= false;
        // These flags repeat the non-empty checks above, so the add-account decision follows the
        // same rule as the row visibility.
        outlook = (emailAddress.equals("") != true);

        pelledex=(pelledexUserName.equals("") != true);

        // Only when both accounts exist is the add-account row disabled and hidden; with one or no
        // account it stays visible. The non-short-circuit & gives the same result as && here
        // because both sides are plain booleans.
        if(pelledex & outlook) {
            LinearLayout addAccountLayout=(LinearLayout)findViewById(R.id.addAccountLayout);
            addAccountLayout.setEnabled(false);
            addAccountLayout.setVisibility(View.GONE);

            ImageView addAccountIcon = (ImageView) findViewById(R.id.addAccountIconImageView);
            addAccountIcon.setImageBitmap(BitmapUtils.decodeSampledBitmapFromResource(getResources(), R.drawable.icaddaccountdisabled, 100, 100));
            TextView addAccountTV = (TextView) findViewById(R.id.addAccountTextView);
            addAccountTV.setTextColor(getResources().getColor(R.color.lightgrey));

            ImageView nextAcc = (ImageView) findViewById(R.id.nextAddAccountIconImageView);
            nextAcc.setColorFilter(ContextCompat.getColor(getApplicationContext(), R.color.lightgrey));

        }

        findViewById(R.id.pelledexLayout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent pelledexIntent = new Intent(SettingsActivity.this, PelledexSettingsActivity.class);
                startActivity(pelledexIntent);
                overridePendingTransition(R.anim.enter_from_right, R.anim.exit_to_left);
            }
        });

        addThirdPartyAppLL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent thirdPartyAppIntent = new Intent(SettingsActivity.this , ThirdPartyAppsActivity.class);
                startActivity(thirdPartyAppIntent);
                overridePendingTransition(R.anim.enter_from_right , R.anim.exit_to_left);
            }
        });

        findViewById(R.id.addAccountLayout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent selectAccountIntent = new Intent(SettingsActivity.this, SelectAddAccountActivity.class);
                startActivity(selectAccountIntent);
                overridePendingTransition(R.anim.enter_from_right, R.anim.exit_to_left);
            }
        });

        // Tapping the email row opens OutlookEmailAddingActivity, the same screen whichever icon
        // was chosen above.
        findViewById(R.id.outlookLayout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent outlookIntent = new Intent(SettingsActivity.this, OutlookEmailAddingActivity.class);
                startActivity(outlookIntent);
                overridePendingTransition(R.anim.enter_from_right, R.anim.exit_to_left);
            }
        });

    }

    /**
     * Inflates one row for an app, appends it to appsLL and makes its inner appLayout open
     * AppSettingsActivity with the app as the "app" extra; for putExtra to accept it,
     * ThirdPartyApp must be Serializable or Parcelable.
     */
    private void addAppToSettingsPage(final ThirdPartyApp app , LayoutInflater inflater)
    {
        // Inflating with a null parent leaves the row with no layout params until it is added
        // below.
        View child = inflater.inflate(R.layout.third_party_app_layout, null);

        final TextView thirdPartyAppTextView = (TextView) child.findViewById(R.id.addedAppTextView);

        thirdPartyAppTextView.setText(app.getAppName());

        Typeface FiraSansBook = Typeface.createFromAsset(getAssets(), "FiraSans-Book.otf" );
        thirdPartyAppTextView.setTypeface(FiraSansBook);

        thirdPartyAppTextView.setTextColor(getResources().getColor(R.color.colorWaterBlue));


        LinearLayout addedLL = (LinearLayout)findViewById(R.id.appsLL);
        addedLL.addView(child);

        // The cast depends on addView having run first: the LinearLayout then gives the row
        // default LinearLayout.LayoutParams, whereas before adding, getLayoutParams returns null.
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) child.getLayoutParams();
        // A 10dp start margin indents the row; setLayoutParams is called again so the change
        // triggers a new layout pass.
        layoutParams.setMarginStart(getPixelValFromDp(10));
        child.setLayoutParams(layoutParams);
        // The row's tag holds the ThirdPartyApp it shows, so the entity travels with the view.
        child.setTag(app);
        LinearLayout appLL = (LinearLayout) child.findViewById(R.id.appLayout);
        appLL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(SettingsActivity.this,AppSettingsActivity.class);
                intent.putExtra("app" , app);
                startActivity(intent);
            }
        });
    }

    /**
     * Converts dp to whole pixels using the display density and truncates the fraction: 10dp at
     * density 1.5 gives 15, and 3dp at density 1.33 gives 3.99, returned as 3.
     */
    private int getPixelValFromDp(int val)
    {
        int pixel = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, val , getApplicationContext().getResources().getDisplayMetrics());
        return pixel;
    }

    /**
     * Opens this package's store listing through a market URI and falls back to the web listing in
     * a browser when no app handles that scheme.
     */
    private void rateApp( Context context) {
        Uri uri = Uri.parse("market://details?id=" + context.getPackageName());
        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
        // To count with Play market backstack, After pressing back button,
        // to taken back to our application, we need to add following flags to intent.
        goToMarket.addFlags(
                Intent.FLAG_ACTIVITY_NO_HISTORY |
                        Intent.FLAG_ACTIVITY_NEW_DOCUMENT |
                        Intent.FLAG_ACTIVITY_MULTIPLE_TASK

        );
        try {
            startActivity(goToMarket);
            overridePendingTransition(R.anim.enter_from_right, R.anim.exit_to_left);
        } catch (ActivityNotFoundException e) {
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("http://play.google.com/store/apps/details?id="
                            + context.getPackageName())));
        }
    }

    /**
     * Returns true when the whole address matches any of three fixed domain patterns; the local
     * part allows only letters, digits, dot, underscore and hyphen, and the domain is
     * case-sensitive, so a local part with a plus sign or an upper-case domain gives false.
     */
    private boolean checkingIsOutlook(String email)
    {
        Pattern patternoutlook = Pattern.compile("[a-zA-Z0-9._-]+@outlook+\\.+com+");
        Matcher matcheroutlook = patternoutlook.matcher(email);

        Pattern patternlive = Pattern.compile("[a-zA-Z0-9._-]+@live+\\.+com+");
        Matcher matcherlive = patternlive.matcher(email);

        Pattern patternhotmail = Pattern.compile("[a-zA-Z0-9._-]+@hotmail+\\.+com+");
        Matcher matcherhotmail = patternhotmail.matcher(email);


        // The single | evaluates all three matchers before combining them, and matches requires
        // the entire string to fit, unlike find.
        if(matcherlive.matches()|matcherhotmail.matches()|matcheroutlook.matches())
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    /**
     * Back behaves like the toolbar back arrow: this screen ends and CaptureActivity starts with
     * the left-to-right transition.
     */
    @Override
    public void onBackPressed() {

        super.onBackPressed();
        finish();
        startActivity(new Intent(SettingsActivity.this,CaptureActivity.class));
        overridePendingTransition(R.anim.enter_from_left, R.anim.exit_to_right);
    }

}
