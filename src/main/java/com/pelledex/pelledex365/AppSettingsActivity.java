/*
 * Shows one connected app's settings and writes the user's choices back to the private shared
 * preferences file. The app is passed in as a serialized extra under "app". Two keys are shared
 * with other screens: "Default_App" holds the JSON of the default app, the literal "Pelledex", or
 * nothing, and "ThirdPartyApps" holds the JSON list of connected apps. onCreate reads the default,
 * sets the check boxes from the app's flags, and only then attaches listeners, which track choices
 * in isDefault and showInActions and enable the toolbar save text. Saving or disconnecting
 * rewrites the stored list and the default entry, may clear the shared capture list in
 * BitmapUtils, and opens SettingsActivity.
 */
package com.pelledex.pelledex365;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pelledex.pelledex365.entity.ThirdPartyApp;
import com.pelledex.pelledex365.utils.BitmapUtils;
import com.pelledex.pelledex365.utils.DeviceSpec;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

/**
 * AppSettingsActivity is an activity, which has views to display the
 * details about the selected app & allows user to set some configurations.
 * User can change app nature to Default
 * User can allow the app to be displayed in Document Actions.
 * User can disconnect this app from 365 app.
 */
public class AppSettingsActivity extends AppCompatActivity {

    Toolbar toolbar;
    ThirdPartyApp app;

    /**
     * Pending choices that reach app and preferences only when save is tapped; both start false
     * and are raised in onCreate from the app's own flags.
     */
    Boolean isDefault = false;
    Boolean showInActions = false;

    SharedPreferences sharedPreferences;
    String serializedObject; // String to hold the serialized list of third party apps
    /**
     * Opened once in onCreate and used only by the disconnect handler; the other writes open their
     * own editor on the same preferences file.
     */
    SharedPreferences.Editor editor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_settings);

        // Everything below reads app without a null check, so the launching intent must carry a
        // ThirdPartyApp under "app".
        app = (ThirdPartyApp) getIntent().getSerializableExtra("app");
        sharedPreferences = this.getSharedPreferences(this.getString(R.string.pref_file_name), Context.MODE_PRIVATE);
        editor = sharedPreferences.edit();
        // An absent key reads as the empty string, which, like the literal "Pelledex", means no
        // third-party app is stored as the default.
        String defaultApp = sharedPreferences.getString("Default_App", "");
        Gson gson = new Gson();
        Type apptype = new TypeToken<ThirdPartyApp>() {}.getType();

        // Parsed only when the stored value is app JSON; for "" or "Pelledex" it is null, and the
        // save handler tells those two apart by testing defaultApp again. It reflects preferences
        // as they were when the screen opened, not after later saves.
        final ThirdPartyApp defaultThirdPartyApp = !defaultApp.equals("") && !defaultApp.equals("Pelledex")
                ? (ThirdPartyApp) gson.fromJson(defaultApp, apptype) : null;

        DeviceSpec.makeTransparentStatusBar(this);

        toolbar = (Toolbar) findViewById(R.id.mainToolBar);
        TextView toolbarTitle = (TextView) toolbar.findViewById(R.id.toolbar_title);
        toolbarTitle.setText(app.getAppName());
        final TextView saveButtonTV = (TextView) toolbar.findViewById(R.id.saveButtonTV);
        saveButtonTV.setVisibility(View.VISIBLE);
        // Save starts disabled and grey; only a change made through one of the check box listeners
        // enables it.
        saveButtonTV.setEnabled(false);
        saveButtonTV.setTextColor(getResources().getColor(R.color.lightAsh));
        toolbar.setVisibility(View.VISIBLE);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        final LinearLayout showInActionsLayout = (LinearLayout)findViewById(R.id.showInActionsLL);
        LinearLayout setAsDefaultLayout = (LinearLayout)findViewById(R.id.setAsDefaultLL);
        final CheckBox setAsDefaultCheckBox = (CheckBox)findViewById(R.id.setAsDefaultCheckBox);
        final CheckBox showInActionsCheckBox = (CheckBox)findViewById(R.id.showInActionsCheckBox);

        TextView setAsDefaultTextView = (TextView) this.findViewById(R.id.setAsDefaultTextView);
        final TextView showInActionsTV = (TextView) this.findViewById(R.id.showInActionsTextView);
        final TextView noteShowInActionsTV = (TextView) this.findViewById(R.id.noteShowInActionsTextView);
        Button disconnectAppBtn = (Button)findViewById(R.id.disconnectAppbtn);
        final FrameLayout loader = (FrameLayout) findViewById(R.id.spinFrameLayout);

        Typeface tf = Typeface.createFromAsset(getAssets(), "FiraSans-Book.otf");
        setAsDefaultTextView.setTypeface(tf);
        showInActionsTV.setTypeface(tf);
        noteShowInActionsTV.setTypeface(tf);

        ImageView backImageView = (ImageView) toolbar.findViewById(R.id.toolbarBackButton);
        // A default app is always shown in actions, so that box is forced on and locked. These
        // setChecked calls run before the listeners are attached below, so they set no flags
        // through them and leave save disabled.
        if (app.getDefault()){
            isDefault = true;
            showInActions = true;
            setAsDefaultCheckBox.setChecked(true);
            showInActionsCheckBox.setChecked(true);
            showInActionsLayout.setEnabled(false);
            showInActionsTV.setTextColor(getResources().getColor(R.color.lightAsh));
            showInActionsCheckBox.setBackgroundColor(getResources().getColor(R.color.white3));
            showInActionsCheckBox.setEnabled(false);
            showInActionsCheckBox.setChecked(true);
            noteShowInActionsTV.setVisibility(View.INVISIBLE);
        }
        else {
            // An app that needs tags cannot be shown in actions: the box is locked unchecked and
            // the explanatory note is made visible.
            if (app.getTagsRequired() ){
                showInActionsLayout.setEnabled(false);
                showInActionsTV.setTextColor(getResources().getColor(R.color.lightAsh));
                showInActionsCheckBox.setBackgroundColor(getResources().getColor(R.color.white3));
                noteShowInActionsTV.setVisibility(View.VISIBLE);
                showInActionsCheckBox.setEnabled(false);
            }
            else if (app.getShowInActions()) {
                showInActions = true;
                showInActionsCheckBox.setChecked(true);
                noteShowInActionsTV.setVisibility(View.INVISIBLE);
            }
        }
        // Finishing first and then starting SettingsActivity with a left-to-right slide makes back
        // a return to the settings list.
        backImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppSettingsActivity.this.finish();
                Intent intent = new Intent(AppSettingsActivity.this, SettingsActivity.class);
                startActivity(intent);
                overridePendingTransition(R.anim.enter_from_left, R.anim.exit_to_right);
            }
        });
        // Unchecking default also unchecks show-in-actions, so the user must opt in again; with
        // tags required it stays locked off. The setChecked calls on the other box fire its
        // listener as well, which sets showInActions to the same value and enables save.
        setAsDefaultCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    isDefault = true;
                    showInActions = true;
                    showInActionsLayout.setEnabled(false);
                    showInActionsTV.setTextColor(getResources().getColor(R.color.lightAsh));
                    showInActionsCheckBox.setBackgroundColor(getResources().getColor(R.color.lightAsh));
                    showInActionsCheckBox.setEnabled(false);
                    showInActionsCheckBox.setChecked(true);
                    noteShowInActionsTV.setVisibility(View.INVISIBLE);
                }
                else{
                    isDefault = false;
                    showInActions = false;
                    if (app.getTagsRequired() )
                    {
                        showInActionsLayout.setEnabled(false);
                        showInActionsTV.setTextColor(getResources().getColor(R.color.lightAsh));
                        showInActionsCheckBox.setBackgroundColor(getResources().getColor(R.color.lightAsh));
                        showInActionsCheckBox.setEnabled(false);
                        showInActionsCheckBox.setChecked(false);
                        noteShowInActionsTV.setVisibility(View.VISIBLE);
                    }
                    else {
                        showInActionsLayout.setEnabled(true);
                        showInActionsTV.setTextColor(getResources().getColor(R.color.white));
                        showInActionsCheckBox.setBackgroundColor(getResources().getColor(R.color.white));
                        showInActionsCheckBox.setEnabled(true);
                        showInActionsCheckBox.setChecked(false);
                    }
                }
                saveButtonTV.setEnabled(true);
                saveButtonTV.setTextColor(getResources().getColor(R.color.white));

            }
        });
        // Mirrors the box into showInActions; app itself is changed only when save is tapped.
        showInActionsCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked){
                    showInActions = true;
                }
                else{
                    showInActions = false;
                }
                saveButtonTV.setEnabled(true);
            }
        });

        saveButtonTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loader.setVisibility(View.VISIBLE);
                saveButtonTV.setEnabled(false);
                disconnectAppBtn.setEnabled(false);

                // When another app or "Pelledex" held the default role, the shared capture list
                // loses its tags; in the "Pelledex" case each item's upload JSON is dropped too.
                if (isDefault) {
                    app.setIsDefault(true);
                    if (defaultThirdPartyApp != null || defaultApp.equals("Pelledex"))
                    {
                        // Affects only the object parsed in onCreate; the stored list entry of the
                        // previous default is cleared later through previousDefault.
                        if (defaultThirdPartyApp != null)
                            defaultThirdPartyApp.setIsDefault(false);
                        // Only the first item's tags are tested; if they are null, no item in the
                        // list is touched.
                        if ( BitmapUtils.captureOriginalImagePathsList != null && BitmapUtils.captureOriginalImagePathsList.size() > 0){
                            if (BitmapUtils.captureOriginalImagePathsList.get(0).getTags() != null )
                            {
                                for (int i = 0; i < BitmapUtils.captureOriginalImagePathsList.size(); i ++){
                                    if (defaultApp.equals("Pelledex"))
                                    {
                                        BitmapUtils.captureOriginalImagePathsList.get(i).setUploadJson(null);
                                        BitmapUtils.captureOriginalImagePathsList.get(i).setTags(null);
                                    }
                                    else{
                                        BitmapUtils.captureOriginalImagePathsList.get(i).setTags(null);
                                    }
                                }
                            }
                        }

                    }
                    // The whole app, now flagged default, replaces whatever Default_App held;
                    // commit writes synchronously, before the list update below reads preferences.
                    Gson gson = new Gson();
                    String json = gson.toJson(app);
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.putString("Default_App",json);
                    editor.commit();
                }
                else {
                    // Example: if app 7 is open and stored as default, unchecking clears
                    // Default_App; if app 3 is the stored default, Default_App is left as it is.
                    app.setIsDefault(false);
                    // Only this app's own default is cleared; another app stays the default.
                    if (defaultThirdPartyApp != null && defaultThirdPartyApp.getId() == app.getId()) {
                        SharedPreferences.Editor editor = sharedPreferences.edit();
                        editor.putString("Default_App",null);
                        editor.commit();
                    }
                }
                if (showInActions) {
                    app.setShowInActions(true);
                }
                else {
                    app.setShowInActions(false);
                }
                // If no list is stored, only the default entry is changed by this save.
                serializedObject = sharedPreferences.getString("ThirdPartyApps", null);
                if (serializedObject != null) {
                    Gson gson = new Gson();
                    Type type = new TypeToken<List<ThirdPartyApp>>() {
                    }.getType();
                    List<ThirdPartyApp> appsList = gson.fromJson(serializedObject, type);
                    // The stored entry of the previous default app is no longer the default.
                    ThirdPartyApp previousDefault = defaultThirdPartyApp == null ? null : ThirdPartyApp.getAppByID(appsList, defaultThirdPartyApp.getId());
                    if (isDefault && previousDefault != null) {
                        previousDefault.setIsDefault(false);
                    }

                    // The stored entry is matched by id, removed, and the edited app appended, so
                    // a saved app moves to the end of the list. If app was itself the previous
                    // default, previousDefault is this removed entry, so the appended app keeps
                    // its new flag.
                    int removeIndex = appsList.indexOf(ThirdPartyApp.getAppByID(appsList,app.getId()));
                    appsList.remove(removeIndex);
                    appsList.add(app);

                    String json = new Gson().toJson(appsList);
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.putString("ThirdPartyApps", json);
                    editor.commit();
                }
                saveButtonTV.setEnabled(true);
                disconnectAppBtn.setEnabled(true);
                loader.setVisibility(View.INVISIBLE);
                // Unlike the back button, saving opens SettingsActivity without finishing this
                // screen.
                Intent intent = new Intent(AppSettingsActivity.this,SettingsActivity.class);
                startActivity(intent);
            }
        });
        disconnectAppBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loader.setVisibility(View.VISIBLE);

                // The stored list is read without a null check, so disconnect expects the app to
                // be present under ThirdPartyApps.
                serializedObject = sharedPreferences.getString("ThirdPartyApps", null);
                Gson gson = new Gson();
                Type type = new TypeToken<List<ThirdPartyApp>>() {
                }.getType();
                List<ThirdPartyApp> appsList = gson.fromJson(serializedObject, type);
                ThirdPartyApp selectedApp = ThirdPartyApp.getAppByID(appsList,app.getId());
                // The stored flag decides whether the default role must move. With a non-empty
                // access token saved, the default falls back to "Pelledex"; otherwise the key is
                // cleared, which later reads back as the empty string.
                if (selectedApp.getDefault()){
                    if (!sharedPreferences.getString(getString(R.string.accesstoken), "").equals("")){
                        AppSettingsActivity.this.editor.putString("Default_App", "Pelledex");
                        AppSettingsActivity.this.editor.commit();
                    }
                    else {
                        AppSettingsActivity.this.editor.putString("Default_App", null);
                        AppSettingsActivity.this.editor.commit();
                    }

                    // When capture menu items are selected and captures exist, the shared capture
                    // list is replaced by a new empty list rather than cleared item by item.
                    if (CaptureActivity.mSelectedSnapseedmenuItems.size() > 0 && BitmapUtils.captureOriginalImagePathsList.size() > 0 ){
                        BitmapUtils.captureOriginalImagePathsList = new ArrayList<>();
                    }
                }

                // Removal goes through the entry found by id, so the app is dropped from the saved
                // list whatever its local flags say.
                int removeIndex = appsList.indexOf(selectedApp);
                appsList.remove(removeIndex);
                String json = new Gson().toJson(appsList);
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putString("ThirdPartyApps", json);
                editor.commit();
                loader.setVisibility(View.INVISIBLE);
                Toast.makeText(getApplicationContext(), app.getAppName() + " app disconnected." , Toast.LENGTH_LONG).show();
                app.setAdded(false);
                Intent intent = new Intent(AppSettingsActivity.this, SettingsActivity.class);
                startActivity(intent);
            }
        });
    }
}
