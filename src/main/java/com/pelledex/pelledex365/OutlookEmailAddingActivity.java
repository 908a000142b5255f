/*
 * Lets the user add, change or remove the single email address stored under the email_address key
 * in the app's private preferences file, and ties push-notification registration to that address.
 * onCreate picks a mode from whether an address is already stored: add mode shows the add button,
 * and edit mode shows save and delete. Add and save both check for empty text and then run the
 * regex check before writing the lower-cased address. Add registers for notifications straight
 * away, while save first unregisters the old hub registration on a background thread. onPause
 * posts a status message for the stored address to a server endpoint, with the text chosen by
 * whether the app is leaving the foreground and whether captured images are pending.
 */
package com.pelledex.pelledex365;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.pelledex.pelledex365.utils.BitmapUtils;
import com.pelledex.pelledex365.utils.DeviceSpec;
import com.pelledex.pelledex365.utils.Utils;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.microsoft.windowsazure.messaging.NotificationHub;
import com.microsoft.windowsazure.notifications.NotificationsManager;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class OutlookEmailAddingActivity extends AppCompatActivity {
    /**
     * Read from preferences once in onCreate and never updated while the user types, so it keeps
     * telling the text watcher which mode the screen opened in.
     */
    String emailAdress;
    Button deletebtn;
    Dialog deleteConfirmDialog;
    Dialog dialogEmailInvalid;
    Dialog emptyEmailDialog;
    /**
     * Set to "select" in add mode and "settings" in edit mode; the toolbar back button checks it
     * before finishing.
     */
    String backTo;
    private static final String TAG = "MainFragment";
    /**
     * Request code handed to the Play services error dialog when the error can be resolved by the
     * user.
     */
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
    EditText emailedittext;
    TextView addbtn;
    TextView savebtn;
    /**
     * A value of 1 routes the keyboard Done action to clickAddButton. Any other value, such as 2
     * after an edit in edit mode or the default 0 before any edit, routes it to clickSaveButton.
     */
    int clicktype;
    Dialog noNetworkDialog;
    /**
     * Full status endpoint URL, built in onCreate from the domain string resource; onPause reads
     * it for every message.
     */
    public String notificationUpdate;
    @Override
    protected void onPause() {
        super.onPause();
        // When the whole app is going to the background, the message asks the user to open the
        // add-in; otherwise the message reflects the capture state.
        boolean isApplicationBroughtToBackground = Utils.isApplicationSentToBackground(getApplicationContext());
        if (isApplicationBroughtToBackground) {
            String emailAddress = getSharedPreferences(getString(R.string.pref_file_name), Context.MODE_PRIVATE).getString(getString(R.string.email_address), "");
            // No message is sent while no address is stored, because each status call is sent for
            // a stored address.
            if(!emailAddress.equals(""))
                VolleyCalls.sendNotificationUpdate(this, notificationUpdate, emailAddress, getString(R.string.Open_Your_Addin));
        }
        else {
            String emailAddress = getSharedPreferences(getString(R.string.pref_file_name), Context.MODE_PRIVATE).getString(getString(R.string.email_address), "");
            if(!emailAddress.equals(""))
                if (BitmapUtils.captureOriginalImagePathsList.size() > 0) {
                    VolleyCalls.sendNotificationUpdate(this, notificationUpdate, emailAddress, getString(R.string.Getting_Things_Done));
                } else {
                    VolleyCalls.sendNotificationUpdate(this, notificationUpdate, emailAddress, getString(R.string.Ready_To_Capture));
                }
        }

    }
    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_outlook_email_adding);
        notificationUpdate = "https://" + getString(R.string.pelledexDomain) + "/api/research/mobilecapture.asmx/statusMessage";
        // An empty string means no account is stored. This one check decides the title, which
        // buttons are visible, backTo and clicktype below.
        emailAdress = getApplicationContext().getSharedPreferences(getString(R.string.pref_file_name),Context.MODE_PRIVATE).getString(getString(R.string.email_address), "");

        Toolbar toolbar = (Toolbar) findViewById(R.id.mainToolBar);
        final TextView titleTV = (TextView) toolbar.findViewById(R.id.toolbar_title);
        if(!emailAdress.equals(""))
            titleTV.setText("Synced Account");
        else
            titleTV.setText("Add Account");
        toolbar.setVisibility(View.VISIBLE);
        ImageView backButton = (ImageView) toolbar.findViewById(R.id.toolbarBackButton);
        setSupportActionBar(toolbar);
        // The toolbar has its own title TextView, so the action bar's built-in title is hidden to
        // avoid showing two titles.
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        addbtn = (TextView) toolbar.findViewById(R.id.addButtonTV);
        emailedittext = (EditText) findViewById(R.id.emailEditText);
        final TextView tv4 = (TextView) findViewById(R.id.textView4);
        TextView createNewAccountTextView = (TextView )findViewById(R.id.createNewAccountTextView);
        deletebtn = (Button) findViewById(R.id.deletebtn);

        savebtn = (TextView) toolbar.findViewById(R.id.saveButtonTV);

        TextView outlookCalendar = (TextView) findViewById(R.id.textView2);
        TextView connectEmailTV = (TextView) findViewById(R.id.textView3);
        TextView kindofHiddenHint = (TextView) findViewById(R.id.textView4);
        TextView login = (TextView) findViewById(R.id.createNewAccountTextView);

        Typeface fontRegular = Typeface.createFromAsset(getAssets(), "VarelaRound-Regular.ttf" );
        Typeface fontRegular2 = Typeface.createFromAsset(getAssets(), "FiraSans-Book.otf" );
        connectEmailTV.setTypeface(fontRegular2);
        kindofHiddenHint.setTypeface(fontRegular2);
        login.setTypeface(fontRegular2);
        outlookCalendar.setTypeface(fontRegular);
        deletebtn.setTypeface(fontRegular2);
        addbtn.setTypeface(fontRegular);
        savebtn.setTypeface(fontRegular);
        titleTV.setTypeface(fontRegular);
        emailedittext.setTypeface(fontRegular2);

        // Densities not listed here keep the text size from the layout.
        switch (getResources().getDisplayMetrics().densityDpi) {
            case DisplayMetrics.DENSITY_LOW:
                // Sizes are in typographic points, so they set a physical size rather than
                // density-scaled pixels. For example, a medium-density screen gets 8.5pt and an
                // extra-high-density screen gets 7pt.
                emailedittext.setTextSize(TypedValue.COMPLEX_UNIT_PT,6);
                break;
            case DisplayMetrics.DENSITY_MEDIUM:
                emailedittext.setTextSize(TypedValue.COMPLEX_UNIT_PT,8.5f);
                break;
            case DisplayMetrics.DENSITY_HIGH:
                emailedittext.setTextSize(TypedValue.COMPLEX_UNIT_PT,6);
                break;
            case DisplayMetrics.DENSITY_XHIGH:
                emailedittext.setTextSize(TypedValue.COMPLEX_UNIT_PT,7);
                break;
            case DisplayMetrics.DENSITY_XXHIGH:
                emailedittext.setTextSize(TypedValue.COMPLEX_UNIT_PT,7);
                break;
            case DisplayMetrics.DENSITY_XXXHIGH:
                emailedittext.setTextSize(TypedValue.COMPLEX_UNIT_PT,7.5f);
                break;
        }


        //Makes the status bar transparent
        DeviceSpec.makeTransparentStatusBar(this);


        // Edit mode fills in the stored address and shows delete in place of add. Save is visible
        // but starts disabled, and the text watcher enables it on the first change.
        if (!emailAdress.equals("")) {
            emailedittext.setText(emailAdress);
            addbtn.setVisibility(View.GONE);
            tv4.setVisibility(View.GONE);
            createNewAccountTextView.setVisibility(View.GONE);
            deletebtn.setVisibility(View.VISIBLE);
            savebtn.setVisibility(View.VISIBLE);
            savebtn.setEnabled(false);
            savebtn.setTextColor(Color.parseColor("#0079b5"));
            backTo="settings";
        }
        else {
            // Add mode shows a hint instead of text and sets clicktype to 1, so the keyboard Done
            // action adds rather than saves.
            emailedittext.setHint(R.string.hint);
            tv4.setVisibility(View.VISIBLE);
            deletebtn.setVisibility(View.GONE);
            addbtn.setVisibility(View.VISIBLE);
            backTo="select";
            clicktype=1;
        }
        TextView login_tv = (TextView) findViewById(R.id.createNewAccountTextView);
        // LinkMovementMethod makes any links inside this text respond to taps; the same view also
        // gets its own click listener further down.
        login_tv.setMovementMethod(LinkMovementMethod.getInstance());
        emailedittext.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The mode test uses the address loaded at creation, not the current text. In edit
                // mode, any change enables save and switches Done to saving, even if the field has
                // been cleared; clickSaveButton then reports the empty field.
                if (!emailAdress.equals("")) {
                    savebtn.setEnabled(true);
                    savebtn.setTextColor(Color.parseColor("#f6f6f6"));
                    EditText emailEditText = (EditText)findViewById(R.id.emailEditText);
                    Typeface myTypeface = Typeface.createFromAsset(getAssets(),"FiraSans-Book.otf");
                    emailEditText.setTypeface(myTypeface);
                    clicktype=2;
                }
                else {
                    // In add mode the add button is enabled and brightened on every change, and
                    // clicktype stays at 1.
                    addbtn.setEnabled(true);
                    addbtn.setTextColor(Color.parseColor("#f6f6f6"));
                    clicktype=1;
                }
            }
            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        //Saves the changed email address of an existing account
        savebtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Network availability is checked before any validation, so an offline user sees
                // the no-network dialog even for an empty or malformed address.
                if (Utils.isNetworkAvailable(getApplicationContext())) {
                    clickSaveButton();
                } else {
                    prepareNoNetworkDialog();
                    noNetworkDialog.show();
                    WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
                    lp.copyFrom(noNetworkDialog.getWindow().getAttributes());
                    noNetworkDialog.getWindow().setAttributes(lp);
                    // The transparent background drops the default dialog window fill, so only the
                    // views of the inflated layout are drawn.
                    noNetworkDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                    // prepareNoNetworkDialog builds a new Dialog on every call, so the OK listener
                    // has to be attached again each time, after show().
                    noNetworkDialog.findViewById(R.id.okTextView).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            noNetworkDialog.dismiss();
                        }
                    });
                }
            }
        });

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both backTo values close the screen with the same left-to-right slide; a value
                // other than these two would leave the button doing nothing.
                if (backTo.equals("select")) {
                    finish();
                    overridePendingTransition(R.anim.enter_from_left, R.anim.exit_to_right);

                }
                if (backTo.equals("settings")) {
                    finish();
                    overridePendingTransition(R.anim.enter_from_left, R.anim.exit_to_right);
                }
            }
        });

        //ADDS ACCOUNT IF THERE ISN'T ALREADY ONE
        addbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Same offline handling as the save button, but on success this path adds a new
                // account rather than replacing one.
                if (Utils.isNetworkAvailable(getApplicationContext())) {
                    clickAddButton();
                } else{
                    prepareNoNetworkDialog();
                    noNetworkDialog.show();
                    WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
                    lp.copyFrom(noNetworkDialog.getWindow().getAttributes());
                    noNetworkDialog.getWindow().setAttributes(lp);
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
        emailedittext.setOnEditorActionListener(new EditText.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the Done action is consumed; returning false for other actions leaves them
                // to the editor's default handling.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    if(clicktype==1){
                        clickAddButton();
                    }
                    else{
                        clickSaveButton();
                    }
                    return true;
                }
                return false;
            }
        });

        // Opens the account sign-up web page in whichever app handles ACTION_VIEW for that URL,
        // using the same slide animation.
        findViewById(R.id.createNewAccountTextView).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Intent intent = new Intent(Intent.ACTION_VIEW)
                        .setData(Uri.parse("https://signup.live.com/"));
                startActivity(intent);
                overridePendingTransition(R.anim.enter_from_left, R.anim.exit_to_right);
            }
        });
    }
    /**
     * Shows a confirmation dialog. Confirming clears the stored address, unregisters from the
     * notification hub in the background, and returns to settings; cancelling only dismisses the
     * dialog.
     */
    public void deleteAccount(View view) {
        deleteConfirmDialog = new Dialog(this);
        deleteConfirmDialog.setContentView(R.layout.deleteconfirmationdialog);
        deleteConfirmDialog.show();
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(deleteConfirmDialog.getWindow().getAttributes());
        deleteConfirmDialog.getWindow().setAttributes(lp);
        deleteConfirmDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        deleteConfirmDialog.findViewById(R.id.deleteTextView).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences(getString(R.string.pref_file_name), Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPreferences.edit();
                // The address is set to the empty string rather than removed, which matches the
                // equals("") checks elsewhere that mean "no account".
                editor.putString(getString(R.string.email_address), "");
                // commit writes synchronously, so the empty value is already stored when
                // SettingsActivity starts.
                editor.commit();

                // Unregistering is a network call, so it runs on its own thread, and the move to
                // settings below does not wait for it to finish.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                            SharedPreferences.Editor editor = prefs.edit();
                            // The registration id is kept in the default preferences, separate
                            // from the file that holds the address. Unregister runs only when an
                            // id is present, and the id is removed only if unregister returns
                            // without throwing.
                            if (prefs.getString("registrationID", null) != null) {
                                NotificationHub hub = new NotificationHub(NotificationSettings.HubName,
                                        NotificationSettings.HubListenConnectionString, getApplicationContext());
                                hub.unregister();
                                editor.remove("registrationID");
                                editor.commit();
                            }

                        } catch (Exception e) {
                            // Any failure, including network errors, is only printed, which leaves
                            // registrationID in place.
                            e.printStackTrace();
                        }
                    }
                }).start();
                deleteConfirmDialog.dismiss();
                Intent intent = new Intent(OutlookEmailAddingActivity.this, SettingsActivity.class);
                // If SettingsActivity is already in the task, CLEAR_TOP closes every activity
                // above it, this one included.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                overridePendingTransition(R.anim.enter_from_left, R.anim.exit_to_right);
            }
        });
        deleteConfirmDialog.findViewById(R.id.cancelTextView).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deleteConfirmDialog.dismiss();
            }
        });
    }

    private boolean isValidEmail(String email) {
        String regex = "^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@"
                + "[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)*(\\.[A-Za-z]{2,})$";

        // The pattern is compiled anew on every call; callers pass lower-cased text, so the
        // uppercase ranges do not affect their results.
        Pattern p = Pattern.compile(regex);
        Matcher m = p.matcher(email);
        return m.matches();
    }

    /**
     * Creates a fresh dialog and sets only its fonts; each caller shows it and attaches the OK
     * listener itself.
     */
    public void prepareNoNetworkDialog(){
        noNetworkDialog = new Dialog(this);
        noNetworkDialog.setContentView(R.layout.no_network_dialog);
        TextView pleaseTryAgainLater = (TextView) noNetworkDialog.findViewById(R.id.textView11);
        TextView visitLimeAgain = (TextView) noNetworkDialog.findViewById(R.id.textView6);
        TextView okButton =  (TextView) noNetworkDialog.findViewById(R.id.okTextView);
        Typeface fontRegular = Typeface.createFromAsset(getAssets(), "VarelaRound-Regular.ttf" );
        Typeface fontRegular2 = Typeface.createFromAsset(getAssets(), "FiraSans-Book.otf" );
        pleaseTryAgainLater.setTypeface(fontRegular);
        visitLimeAgain.setTypeface(fontRegular);
        okButton.setTypeface(fontRegular2);
    }

    /**
     * Same approach as the no-network dialog: a new instance on each call, with callers showing it
     * and wiring OK.
     */
    public void prepareEmailInvalidDialog(){
        dialogEmailInvalid = new Dialog(this);
        dialogEmailInvalid.setContentView(R.layout.email_invalid_dialog);
        TextView mailInvalid= (TextView) dialogEmailInvalid.findViewById(R.id.textView11);
        TextView okButton =  (TextView) dialogEmailInvalid.findViewById(R.id.okTextView);
        Typeface fontRegular = Typeface.createFromAsset(getAssets(), "VarelaRound-Regular.ttf" );
        Typeface fontRegular2 = Typeface.createFromAsset(getAssets(), "FiraSans-Book.otf" );
        mailInvalid.setTypeface(fontRegular);
        okButton.setTypeface(fontRegular2);
    }
    /**
     * Another fresh dialog on each call; here the message and the OK label both use the same
     * rounded font.
     */
    public void prepareCannotBeEmptyDialog(){
        emptyEmailDialog = new Dialog(this);
        emptyEmailDialog.setContentView(R.layout.cannotbeemptydialog);
        TextView cannotBeEmptyTV= (TextView) emptyEmailDialog.findViewById(R.id.textView11);
        TextView okButtonTV =  (TextView) emptyEmailDialog.findViewById(R.id.okTextView);
        Typeface fontRegular = Typeface.createFromAsset(getAssets(), "VarelaRound-Regular.ttf" );
        Typeface fontRegular2 = Typeface.createFromAsset(getAssets(), "VarelaRound-Regular.ttf" );
        cannotBeEmptyTV.setTypeface(fontRegular);
        okButtonTV.setTypeface(fontRegular2);
    }

    @Override
    public void onBackPressed() {
        // The default back handling finishes the activity, and the same slide as the toolbar back
        // button is then applied.
        super.onBackPressed();
        overridePendingTransition(R.anim.enter_from_left, R.anim.exit_to_right);
    }

    private void clickAddButton() {
        String email = emailedittext.getText().toString().toLowerCase();
        if(emailedittext.getText().toString().toLowerCase().equals("")){
            prepareCannotBeEmptyDialog();
            emptyEmailDialog.show();
            WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
            lp.copyFrom(emptyEmailDialog.getWindow().getAttributes());
            emptyEmailDialog.getWindow().setAttributes(lp);
            emptyEmailDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            emptyEmailDialog.findViewById(R.id.okTextView).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    emptyEmailDialog.dismiss();
                }
            });
        }
        else if(!isValidEmail(email)){
            prepareEmailInvalidDialog();
            dialogEmailInvalid.show();
            WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
            lp.copyFrom(dialogEmailInvalid.getWindow().getAttributes());
            dialogEmailInvalid.getWindow().setAttributes(lp);
            dialogEmailInvalid.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            dialogEmailInvalid.findViewById(R.id.okTextView).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialogEmailInvalid.dismiss();
                }
            });
        }else {
            SharedPreferences sp2 = getApplicationContext().getSharedPreferences(getString(R.string.pref_file_name), Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sp2.edit();
            editor.putString(getString(R.string.email_address), emailedittext.getText().toString().toLowerCase());
            editor.commit();

            // Notification handling is set up with the sender id and handler class before
            // registerWithNotificationHubs starts the registration service.
            NotificationsManager.handleNotifications(this, NotificationSettings.SenderId, PushNotificationHandler.class);
            registerWithNotificationHubs();

            Intent intent = new Intent(this, SettingsActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            // Finishing after starting settings removes this form from the stack, so going back
            // from settings does not return to it.
            finish();
            overridePendingTransition(R.anim.enter_from_left, R.anim.exit_to_right);
        }
    }
    /**
     * Runs the same validation as clickAddButton. On success the new address is committed first,
     * and then a background thread replaces the hub registration.
     */
    private void clickSaveButton() {
        String email = emailedittext.getText().toString().toLowerCase();
        if(emailedittext.getText().toString().toLowerCase().equals("")){
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
            prepareCannotBeEmptyDialog();
            emptyEmailDialog.show();
            WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
            lp.copyFrom(emptyEmailDialog.getWindow().getAttributes());
            emptyEmailDialog.getWindow().setAttributes(lp);
            emptyEmailDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            emptyEmailDialog.findViewById(R.id.okTextView).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    emptyEmailDialog.dismiss();
                }
            });
        }
        else if(!isValidEmail(email)){
            prepareEmailInvalidDialog();
            dialogEmailInvalid.show();
            WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
            lp.copyFrom(dialogEmailInvalid.getWindow().getAttributes());
            dialogEmailInvalid.getWindow().setAttributes(lp);
            dialogEmailInvalid.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            dialogEmailInvalid.findViewById(R.id.okTextView).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialogEmailInvalid.dismiss();
                }
            });
        }
        else {
            SharedPreferences sp2 = getApplicationContext().getSharedPreferences(getString(R.string.pref_file_name), Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sp2.edit();
            editor.putString(getString(R.string.email_address), emailedittext.getText().toString().toLowerCase());
            editor.commit();

            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                        SharedPreferences.Editor editor = prefs.edit();
                        // Re-registration and the move to settings happen only inside this branch;
                        // when no registrationID is stored, the new address is saved and this
                        // screen stays open.
                        if (prefs.getString("registrationID", null) != null) {
                            NotificationHub hub = new NotificationHub(NotificationSettings.HubName,
                                    NotificationSettings.HubListenConnectionString, getApplicationContext());
                            hub.unregister();
                            editor.remove("registrationID");
                            editor.commit();

                            // The Play services check may show a dialog or toast, so registering
                            // and opening settings run on the main thread.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    NotificationsManager.handleNotifications(OutlookEmailAddingActivity.this, NotificationSettings.SenderId, PushNotificationHandler.class);
                                    registerWithNotificationHubs();

                                    // Unlike the add path, this intent has no CLEAR_TOP flag and
                                    // this activity is not finished, so it stays on the back stack
                                    // under settings.
                                    Intent intent = new Intent(OutlookEmailAddingActivity.this, SettingsActivity.class);
                                    startActivity(intent);
                                    overridePendingTransition(R.anim.enter_from_left, R.anim.exit_to_right);
                                }
                            });
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }).start();
        }
    }




    /**
     * Starts RegistrationIntentService only when Play services are usable; otherwise
     * checkPlayServices has already shown a dialog or a toast.
     */
    public void registerWithNotificationHubs() {
        Log.i(TAG, " Registering with Notification Hubs");
        if (checkPlayServices()) {
            Intent intent = new Intent(this, RegistrationIntentService.class);
            startService(intent);
        }
    }

    /**
     * Returns true only for SUCCESS. A user-resolvable error shows the library's error dialog with
     * PLAY_SERVICES_RESOLUTION_REQUEST, and any other error shows a toast and finishes this
     * activity. Both failure paths return false, so no registration service is started.
     */
    private boolean checkPlayServices() {
        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        int resultCode = apiAvailability.isGooglePlayServicesAvailable(this);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (apiAvailability.isUserResolvableError(resultCode)) {
                apiAvailability.getErrorDialog(this, resultCode,
                        PLAY_SERVICES_RESOLUTION_REQUEST).show();
            } else {
                Toast.makeText(getApplicationContext(),
                        "This device is not supported by Google Play Services.", Toast.LENGTH_LONG).show();
                Log.i(TAG, "This device is not supported by Google Play Services.");
                finish();
            }
            return false;
        }
        return true;
    }
}
