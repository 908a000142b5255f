/*
 * onCreate reads the upload mode, the Default_App value and the ThirdPartyApps JSON list from the
 * app's preferences file and shows them through tick images and a checkbox. The option and
 * checkbox listeners only change the fields state and isPelledexDefault and enable the save
 * button. The save listener writes state and, depending on isPelledexDefault, updates Default_App
 * and the stored third-party list. After a confirmation dialog, disconnect blanks the stored login
 * values, clears pending capture paths and returns to SettingsActivity. onPause sends a status
 * message through VolleyCalls.sendNotificationUpdate.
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
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.pelledex.pelledex365.entity.ThirdPartyApp;
import com.pelledex.pelledex365.utils.BitmapUtils;
import com.pelledex.pelledex365.utils.DeviceSpec;
import com.pelledex.pelledex365.utils.Utils;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.List;

/**
 * Settings screen for the Pelledex account: upload mode (auto, ask or never), whether Pelledex is the
 * default app, and disconnect. Choices are held in fields and written to preferences only when the
 * toolbar save button is tapped.
 */
public class PelledexSettingsActivity extends AppCompatActivity {

    /**
     * Opened in onCreate and shared by the save, disconnect and option listeners.
     */
    SharedPreferences sp;
    Dialog disconnectConfirmDialog;
    /**
     * Stored auth_url plus "/oauth2/logout.aspx"; with no auth_url stored it is just
     * "/oauth2/logout.aspx".
     */
    String pelledexLogoutUrl;
    String notificationUpdate;
    /**
     * Pending upload mode: "auto", "ask", "never", or "" when none is stored. The option listeners
     * change it, and save writes it back.
     */
    String state;
    Boolean isCheckBoxChecked;
    /**
     * Three-valued: null when no default is stored and the checkbox is untouched, true for
     * Pelledex, false for a third-party default or after unchecking.
     */
    Boolean isPelledexDefault;
    /**
     * Parsed from the ThirdPartyApps JSON; stays null when that key is absent, which the Pelledex
     * branch treats like an empty list.
     */
    List<ThirdPartyApp> thirdPartyAppsList;


    @Override
    protected void onCreate ( Bundle savedInstanceState ) {
        super.onCreate ( savedInstanceState );
        setContentView ( R.layout.activity_pelledex_settings );


        Toolbar toolbar = ( Toolbar ) findViewById ( R.id.mainToolBar );
        TextView toolbarTitle = ( TextView ) toolbar.findViewById ( R.id.toolbar_title );
        toolbarTitle.setText ( "Pelledex Account" );
        toolbar.setVisibility ( View.VISIBLE );

        ImageView backButton = ( ImageView ) toolbar.findViewById ( R.id.toolbarBackButton );

        setSupportActionBar ( toolbar );
        getSupportActionBar ( ).setDisplayShowTitleEnabled ( false );


        notificationUpdate = "https://" + getString ( R.string.pelledexDomain ) + "/api/research/mobilecapture.asmx/statusMessage";

        sp = getSharedPreferences ( getString ( R.string.pref_file_name ), MODE_PRIVATE );
        state = sp.getString ( getString ( R.string.stateUploadToPelledex ), "" );

        final TextView saveButton = ( TextView ) toolbar.findViewById ( R.id.saveBtnSettingsTV );
        // Save stays disabled until an option row or the checkbox is changed.
        saveButton.setEnabled ( false );
        saveButton.setVisibility ( View.VISIBLE );

        final EditText pelledexUsernameEditText = ( EditText ) findViewById ( R.id.enadocusernameEditText );
        TextView usernameTextView = ( TextView ) findViewById ( R.id.usernameTextView );
        TextView textView9 = ( TextView ) findViewById ( R.id.textView9 );
        TextView askTextView = ( TextView ) findViewById ( R.id.askTextView );
        TextView autoTextView = ( TextView ) findViewById ( R.id.autoTextView );
        TextView neverTextView = ( TextView ) findViewById ( R.id.neverTextView );
        Button disconnectButton = ( Button ) findViewById ( R.id.disconnectbtn );
        TextView textView99 = ( TextView ) findViewById ( R.id.textView99 );
        final TextView setAsDefaultTextView = ( TextView ) findViewById ( R.id.setAsDefaultTextView );
        final CheckBox setAsDefaultCheckBox = ( CheckBox ) findViewById ( R.id.setAsDefaultCheckBox );
        // Looked up by the same ID as saveButton, but from the activity rather than the toolbar.
        final TextView settingsSaveButton = ( TextView ) findViewById ( R.id.saveBtnSettingsTV );

        Typeface tf = Typeface.createFromAsset ( getAssets ( ), "VarelaRound-Regular.ttf" );
        final Typeface tf2 = Typeface.createFromAsset ( getAssets ( ), "FiraSans-Book.otf" );
        usernameTextView.setTypeface ( tf );
        textView99.setTypeface ( tf );
        textView9.setTypeface ( tf );

        askTextView.setTypeface ( tf2 );
        autoTextView.setTypeface ( tf2 );
        neverTextView.setTypeface ( tf2 );
        askTextView.setTypeface ( tf2 );
        setAsDefaultTextView.setTypeface ( tf2 );
        pelledexUsernameEditText.setTypeface ( tf2 );
        disconnectButton.setTypeface ( tf2 );

        saveButton.setTypeface ( tf );
        toolbarTitle.setTypeface ( tf );

        final ImageView auto = ( ImageView ) findViewById ( R.id.autoImageView );
        final ImageView ask = ( ImageView ) findViewById ( R.id.askImageView );
        final ImageView never = ( ImageView ) findViewById ( R.id.neverImageView1 );

        // Any other state, including "", leaves all three tick images as the layout defines them.
        if ( state.equals ( "auto" ) ) {
            auto.setVisibility ( View.VISIBLE );
            ask.setVisibility ( View.INVISIBLE );
            never.setVisibility ( View.INVISIBLE );
        } else if ( state.equals ( "ask" ) ) {
            auto.setVisibility ( View.INVISIBLE );
            ask.setVisibility ( View.VISIBLE );
            never.setVisibility ( View.INVISIBLE );
        } else if ( state.equals ( "never" ) ) {
            auto.setVisibility ( View.INVISIBLE );
            ask.setVisibility ( View.INVISIBLE );
            never.setVisibility ( View.VISIBLE );
        }


        // Holds the literal "Pelledex", a single ThirdPartyApp as JSON, or is empty when no default
        // is set.
        String defaultApp = sp.getString ( "Default_App", "" );

        Gson gson = new Gson();
        // Type token for a single ThirdPartyApp, used to parse a third-party Default_App value.
        Type thirdPartyAppType = new TypeToken<ThirdPartyApp> ( ) {}.getType();

        String json = sp.getString ( "ThirdPartyApps", null );
        ThirdPartyApp defaultThirdPartyApp = null;

        if ( json != null) {
            Gson gson1 = new Gson();
            Type thirdPartyApps = new TypeToken<List<ThirdPartyApp>> ( ) {}.getType();

            thirdPartyAppsList = gson1.fromJson ( json, thirdPartyApps );
        }

        // An empty value means no default has been chosen. isPelledexDefault stays null and only a
        // toast is shown.
        if ( !defaultApp.equals ( "" ) ) {
            if ( defaultApp.equals ( "Pelledex" ) ) {
                isPelledexDefault = true;

                // With other apps stored, the box stays editable. With none, Pelledex is the only
                // choice, so the box is greyed out, disabled and checked.
                if ( thirdPartyAppsList != null && thirdPartyAppsList.size ( ) > 0 ) {
                    setAsDefaultCheckBox.setChecked ( true );

                } else {
                    setAsDefaultTextView.setTextColor ( this.getResources ( ).getColor ( R.color.lightAsh ) );
                    setAsDefaultCheckBox.setBackgroundColor ( this.getResources ( ).getColor ( R.color.white3 ) );
                    setAsDefaultCheckBox.setEnabled ( false );
                    setAsDefaultCheckBox.setChecked ( true );
                }
            } else {
                // Any value other than "Pelledex" is parsed as one ThirdPartyApp.
                defaultThirdPartyApp = gson.fromJson ( defaultApp, thirdPartyAppType );

                isPelledexDefault = false;
            }
        } else {
            // Shown only when Default_App is empty; the checkbox then keeps its layout state.
            Toast.makeText ( getApplicationContext(), "Default tagging process is not set", Toast.LENGTH_LONG).show();
        }

        DeviceSpec.makeTransparentStatusBar ( this );


        // The stored username is put into the field only when it is non-empty.
        String pelledexUsername = sp.getString ( getString ( R.string.pelledex_username ), "" );

        pelledexLogoutUrl = sp.getString ( getString ( R.string.auth_url ), "" ) + "/oauth2/logout.aspx";

        // Found by the same ID as pelledexUsernameEditText.
        EditText usernameEditText = ( EditText ) findViewById ( R.id.enadocusernameEditText );

        if ( !pelledexUsername.equals ( "" ) ) {
            usernameEditText.setText ( pelledexUsername );
        }

        // Copied into a final local so the anonymous save listener can capture it.
        final ThirdPartyApp finalDefaultThirdPartyApp = defaultThirdPartyApp;
        saveButton.setOnClickListener ( new View.OnClickListener ( ) {
            @Override
            public void onClick ( View view ) {

                SharedPreferences.Editor editor = sp.edit ( );

                // The upload mode is written even if unchanged; commit writes synchronously.
                editor.putString ( getString ( R.string.stateUploadToPelledex ), state );
                editor.commit ( );


                // A null isPelledexDefault (no default stored, checkbox untouched) takes the else
                // branch and clears the key. A third-party default app stays as it is.
                if ( Boolean.TRUE.equals ( isPelledexDefault ) ) {
                    // If Pelledex was already the default, rewriting this key is the only change
                    // made.
                    editor.putString ( "Default_App", "Pelledex" );
                    editor.commit ( );

                    // When a third-party app was the default, it is flagged as not default and its
                    // entry in the stored list is replaced.
                    if ( finalDefaultThirdPartyApp != null ) {
                        finalDefaultThirdPartyApp.setIsDefault ( false );

                        String json = sp.getString ( "ThirdPartyApps", null );
                        if ( json != null ) {

                            Gson gson = new Gson();
                            Type thirdPartyApps = new TypeToken<List<ThirdPartyApp>> ( ) {}.getType();

                            List<ThirdPartyApp> appsList = gson.fromJson ( json, thirdPartyApps );

                            // The stored entry with the same id is found through
                            // ThirdPartyApp.getAppByID and removed by its index, then the updated
                            // copy is appended, so it moves to the end; for example [A,
                            // B(default), C] becomes [A, C, B(not default)].
                            appsList.remove ( appsList.indexOf ( ThirdPartyApp.getAppByID ( appsList, finalDefaultThirdPartyApp.getId ( ) ) ) );
                            appsList.add ( finalDefaultThirdPartyApp );

                            editor.putString ( "ThirdPartyApps", new Gson ( ).toJson ( appsList ) );
                            editor.commit ( );
                        }
                    }
                } else if ( finalDefaultThirdPartyApp == null ) {
                    // A null value removes the key, so the next onCreate reads "" and shows the
                    // not-set toast.
                    editor.putString ( "Default_App", null );
                    editor.commit ( );
                }

                // Save closes the screen and returns to whatever lies below it in the back stack.
                finish ( );
            }
        } );


        // Starts SettingsActivity with CLEAR_TOP instead of finishing. If a SettingsActivity is
        // already in the task, every activity above it, this one included, is finished. Unsaved
        // choices are dropped.
        backButton.setOnClickListener ( new View.OnClickListener ( ) {
            @Override
            public void onClick ( View v ) {

            Intent intent = new Intent ( PelledexSettingsActivity.this, SettingsActivity.class );
            intent.addFlags ( Intent.FLAG_ACTIVITY_CLEAR_TOP );
            startActivity ( intent );

            overridePendingTransition ( R.anim.enter_from_left, R.anim.exit_to_right );

            }
        } );


        findViewById ( R.id.disconnectbtn ).setOnClickListener ( new View.OnClickListener ( ) {
            @Override
            public void onClick ( View v ) {

                // A new Dialog is built on each tap and kept in the field so the inner listeners
                // can dismiss it.
                disconnectConfirmDialog = new Dialog ( PelledexSettingsActivity.this );

                disconnectConfirmDialog.setContentView ( R.layout.disconnectconfirmdialog );
                disconnectConfirmDialog.show ( );

                // The window's current attributes are copied and set back unchanged; the
                // transparent background leaves only the layout's content drawn.
                WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams ( );
                layoutParams.copyFrom ( disconnectConfirmDialog.getWindow ( ).getAttributes ( ) );

                disconnectConfirmDialog.getWindow ( ).setAttributes ( layoutParams );
                disconnectConfirmDialog.getWindow ( ).setBackgroundDrawable ( new ColorDrawable ( Color.TRANSPARENT ) );

                disconnectConfirmDialog.findViewById ( R.id.disconnectTextView ).setOnClickListener ( new View.OnClickListener ( ) {
                    @Override
                    public void onClick ( View v ) {

                        // Blanks the upload mode, username, auth code and tokens. Other keys, such
                        // as Default_App and email_address, are kept.
                        SharedPreferences.Editor editor = sp.edit ( );
                        editor.putString ( getString ( R.string.stateUploadToPelledex ), "" );
                        editor.putString ( getString ( R.string.pelledex_username ), "" );
                        editor.putString ( getString ( R.string.authcode ), "" );
                        editor.putString ( getString ( R.string.accesstoken ), "" );
                        editor.putString ( getString ( R.string.refreshtoken ), "" );
                        editor.putString ( getString ( R.string.expirein ), "" );
                        editor.commit ( );

                        disconnectConfirmDialog.dismiss ( );
                        Intent intent = new Intent ( PelledexSettingsActivity.this, SettingsActivity.class );
                        intent.addFlags ( Intent.FLAG_ACTIVITY_CLEAR_TOP );
                        startActivity ( intent );
                        // With CLEAR_TOP this activity would be finished anyway; the explicit
                        // finish also covers the case where no SettingsActivity was below it.
                        finish ( );
                        overridePendingTransition ( R.anim.enter_from_left, R.anim.exit_to_right );


                        // The shared static list of capture paths is emptied. In the foreground
                        // branch, the onPause that follows this finish therefore sends
                        // Ready_To_Capture rather than Getting_Things_Done.
                        if ( BitmapUtils.captureOriginalImagePathsList.size ( ) > 0 ) {
                            BitmapUtils.captureOriginalImagePathsList.clear ( );
                        }
                    }
                } );

                disconnectConfirmDialog.findViewById ( R.id.cancelTextView ).setOnClickListener ( new View.OnClickListener ( ) {
                    @Override
                    public void onClick ( View v ) {
                        disconnectConfirmDialog.dismiss ( );
                    }
                } );

            }
        } );


        // Each option row shows its own tick, hides the other two, enables save in a light text
        // colour and sets state. Nothing is stored until save is tapped.
        findViewById ( R.id.ask ).setOnClickListener ( new View.OnClickListener ( ) {
            @Override
            public void onClick ( View v ) {

                auto.setVisibility ( View.INVISIBLE );
                ask.setVisibility ( View.VISIBLE );
                never.setVisibility ( View.INVISIBLE );

                settingsSaveButton.setEnabled ( true );
                settingsSaveButton.setTextColor ( Color.parseColor ( "#f6f6f6" ) );

                state = "ask";
            }
        } );


        findViewById ( R.id.never ).setOnClickListener ( new View.OnClickListener ( ) {
            @Override
            public void onClick ( View v ) {
                auto.setVisibility ( View.INVISIBLE );
                ask.setVisibility ( View.INVISIBLE );
                never.setVisibility ( View.VISIBLE );

                settingsSaveButton.setEnabled ( true );
                settingsSaveButton.setTextColor ( Color.parseColor ( "#f6f6f6" ) );

                state = "never";
            }
        } );


        findViewById ( R.id.autoLayout ).setOnClickListener ( new View.OnClickListener ( ) {
            @Override
            public void onClick ( View v ) {
                auto.setVisibility ( View.VISIBLE );
                ask.setVisibility ( View.INVISIBLE );
                never.setVisibility ( View.INVISIBLE );

                settingsSaveButton.setEnabled ( true );
                settingsSaveButton.setTextColor ( Color.parseColor ( "#f6f6f6" ) );

                state = "auto";
            }
        } );

        // The setChecked calls in onCreate run before this listener is attached, so the initial
        // state does not enable save. Checking makes Pelledex the default; unchecking clears a
        // stored Pelledex default on save.
        setAsDefaultCheckBox.setOnCheckedChangeListener ( new CompoundButton.OnCheckedChangeListener ( ) {
            @Override
            public void onCheckedChanged ( CompoundButton buttonView, boolean isChecked ) {
                if ( isChecked ) {
                    isCheckBoxChecked = true;
                    settingsSaveButton.setEnabled ( true );
                    settingsSaveButton.setTextColor ( Color.parseColor ( "#f6f6f6" ) );

                    isPelledexDefault = true;

                } else {
                    isCheckBoxChecked = false;
                    settingsSaveButton.setEnabled ( true );
                    settingsSaveButton.setTextColor ( Color.parseColor ( "#f6f6f6" ) );

                    isPelledexDefault = false;
                }
            }
        } );


    }


    @Override
    protected void onPause ( ) {

        // notificationUpdate was built in onCreate and is reused here.
        super.onPause ( );

        // Going to the background sends Open_Your_Addin. Otherwise Getting_Things_Done is sent
        // while capture paths are pending, and Ready_To_Capture when there are none. Nothing is
        // sent without a stored email.
        if ( Utils.isApplicationSentToBackground( getApplicationContext ( ) ) ) {

            SharedPreferences sp = getSharedPreferences ( getString ( R.string.pref_file_name ), MODE_PRIVATE );
            String emailAddress = sp.getString ( getString ( R.string.email_address ), "" );

            if ( ! emailAddress.equals ( "" ) ) {
                VolleyCalls.sendNotificationUpdate ( this, notificationUpdate, emailAddress, getString ( R.string.Open_Your_Addin ) );
            }

        } else {

            SharedPreferences sp = getSharedPreferences ( getString ( R.string.pref_file_name ), MODE_PRIVATE );
            String emailAddress = sp.getString ( getString ( R.string.email_address ), "" );

            if ( ! emailAddress.equals ( "" ) ) {

                if ( BitmapUtils.captureOriginalImagePathsList.size ( ) > 0 ) {
                    VolleyCalls.sendNotificationUpdate ( this, notificationUpdate, emailAddress, getString ( R.string.Getting_Things_Done ) );
                } else {
                    VolleyCalls.sendNotificationUpdate ( this, notificationUpdate, emailAddress, getString ( R.string.Ready_To_Capture ) );
                }
            }
        }

    }


    @Override
    public void onBackPressed ( ) {

        // super finishes this activity; SettingsActivity is then started with CLEAR_TOP and the
        // slide-right transition, and unsaved choices are discarded.
        super.onBackPressed ( );

        Intent intent = new Intent ( PelledexSettingsActivity.this, SettingsActivity.class );
        intent.addFlags ( Intent.FLAG_ACTIVITY_CLEAR_TOP );
        startActivity ( intent );

        overridePendingTransition ( R.anim.enter_from_left, R.anim.exit_to_right );
    }
}
