/*
 * Lists the third-party apps that can still be connected and starts the login each one needs.
 * onCreate sets up the toolbar and list, then asks VolleyCalls for the app list. Its success
 * callback reads the static appsList, removes every app already stored as JSON under the
 * "ThirdPartyApps" preference, and shows the rest or a no-apps note. Tapping an app branches on
 * its auth type. Type 1 opens a username and password dialog, and the returned access token is
 * saved to the preference here. Type 2 fetches a login URL and hands it to
 * ThirdPartyAppWebViewActivity, which also reads appsList. Successful logins on both paths end in
 * SettingsActivity.
 */
package com.pelledex.pelledex365;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pelledex.pelledex365.custom.AppsListViewAdapter;
import com.pelledex.pelledex365.entity.ThirdPartyApp;
import com.pelledex.pelledex365.utils.DeviceSpec;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class ThirdPartyAppsActivity extends AppCompatActivity {

    /**
     * Static so ThirdPartyAppWebViewActivity can look apps up in it by id after this screen
     * launches it.
     */
    public static ArrayList<ThirdPartyApp> appsList;
    ListView listView;
    ArrayAdapter<String> adapter;
    /**
     * Adapter over the pruned list; created only when at least one app remains.
     */
    AppsListViewAdapter lvAdapter;
    /**
     * Base URL of the apps service, read in onCreate and prefixed to every request path, including
     * those built later in click handlers.
     */
    String mainURL;

    /**
     * Kept in a field so the login callback can dismiss it after saving.
     */
    Dialog usernameAndPasswordDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_third_party_apps);

        Toolbar toolbar = (Toolbar) findViewById(R.id.mainToolBar);
        TextView toolBarText = (TextView) toolbar.findViewById(R.id.toolbar_title);
        toolBarText.setText("Add New App");
        toolbar.setVisibility(View.VISIBLE);

        ImageView toolBarBackButton = (ImageView) toolbar.findViewById(R.id.toolbarBackButton);

        // Final so the fetch callback can switch it between shown and hidden.
        final LinearLayout noAppsNoteLL = (LinearLayout) findViewById(R.id.noAppsLL);
        TextView noAppsTV = (TextView) findViewById(R.id.noAppsTextView);
        TextView noAppsDescriptionTV = (TextView) findViewById(R.id.noAppsDescriptionTextView);

        Typeface typeFace = Typeface.createFromAsset(getAssets(), "FiraSans-Book.otf");

        noAppsTV.setTypeface(typeFace);
        noAppsDescriptionTV.setTypeface(typeFace);

        toolBarBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Goes back to SettingsActivity; FLAG_ACTIVITY_CLEAR_TOP finishes the activities
                // above an existing Settings instead of stacking a new one on top of this screen.
                Intent intent = new Intent(ThirdPartyAppsActivity.this, SettingsActivity.class);
                intent.putExtra("destination", "to_settings");
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);

                overridePendingTransition(R.anim.enter_from_left,R.anim.exit_to_right);
            }

        });

        setSupportActionBar(toolbar);

        // getSupportActionBar() returns the toolbar only after setSupportActionBar, and its
        // default title is hidden so the toolbar_title TextView is the only title shown.
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        RelativeLayout parent = (RelativeLayout) toolbar.getParent();

        DeviceSpec.makeTransparentStatusBar(this);
        DeviceSpec.getStatusBarHeight(this);

        mainURL = getString(R.string.thirdPartyAppsBaseURL);
        String appListUrl = mainURL + getString(R.string.getAllAppsURL);
        // Key from resources, sent with each request here and passed on to the web login screen.
        String mobileKey = getString(R.string.mobileKey);

        listView = (ListView) findViewById(R.id.mainListView);

        // Replaces the list's layout params so it fills its parent with no margins.
        LinearLayout.LayoutParams lvParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
        lvParams.setMargins(0,0,0,0);
        listView.setLayoutParams(lvParams);

        // The call is asynchronous: pruning, the adapter and all click handling are set up only
        // inside its success callback.
        VolleyCalls.getThirdPartyApps(getApplicationContext(), appListUrl, mobileKey, new AppListRecievedListener() {
            @Override
            public void onAppsListRecieval() {

                // apps is the same object as appsList, not a copy, so removals below shrink
                // appsList itself and ListView positions match appsList positions.
                final ArrayList<ThirdPartyApp> apps = ThirdPartyAppsActivity.appsList;

                // Final because the login callback further down writes through it.
                final SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences(getString(R.string.pref_file_name),Context.MODE_PRIVATE);

                //retrieve apps from sharedPreferences, if any exist
                String appsJson = sharedPreferences.getString("ThirdPartyApps", null);

                //sharedPreferences already contain apps
                if(appsJson != null) {

                    List<ThirdPartyApp> appsInPrefs;

                    Gson gson = new Gson();
                    Type type = new TypeToken<List<ThirdPartyApp>>(){}.getType();

                    //parse json
                    appsInPrefs = gson.fromJson(appsJson, type);

                    // Removes every stored app from the fetched list by id, so only apps that have
                    // not been added are shown. Fetched ids [1,2,3] with stored [2] leave [1,3];
                    // a stored app the server no longer lists removes nothing.
                    if(appsInPrefs.size() != 0) {

                        for(int i = 0; i<appsInPrefs.size(); i++) {

                            // Each stored app is matched by id against appsList, and its index in
                            // apps is looked up; -1 means no match, so nothing is removed.
                            ThirdPartyApp tpApp = ThirdPartyApp.getAppByID(appsList, appsInPrefs.get(i).getId());

                            int index = apps.indexOf(tpApp);

                            if(index != -1) {
                                // Removing from apps while the loop walks appsInPrefs keeps the
                                // loop index valid.
                                apps.remove(index);
                            }
                        }
                    }
                }

                // After pruning, an empty list shows the note and skips the adapter and click
                // listener.
                if(apps.size() > 0) {

                    noAppsNoteLL.setVisibility(View.GONE);

                    lvAdapter = new AppsListViewAdapter(ThirdPartyAppsActivity.this, apps);

                    listView.setAdapter(lvAdapter);

                    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {

                            // position indexes appsList directly because the adapter shows that
                            // same list; appId is final so the callbacks below can use it.
                            final int appId = appsList.get(position).getId();

                            // Auth type 1 collects credentials in a dialog, 2 goes through a web
                            // login, and any other value only shows a toast.
                            int authType = appsList.get(position).getAuthType();

                            //username & password
                            if(authType == 1) {

                                // A new Dialog is built on each tap of a type-1 app and replaces
                                // the one held in the field.
                                usernameAndPasswordDialog = new Dialog(ThirdPartyAppsActivity.this);
                                usernameAndPasswordDialog.setContentView(R.layout.app_login_username_password_input_dialog);

                                //Fonts
                                final Typeface varelaRoundFont = Typeface.createFromAsset(getAssets(), "VarelaRound-Regular.ttf");
                                final Typeface firaSansFont = Typeface.createFromAsset(getAssets(), "FiraSans-Book.otf");

                                //TextViews
                                TextView appName = (TextView) usernameAndPasswordDialog.findViewById(R.id.appNameTextView);
                                TextView usernameTV = (TextView) usernameAndPasswordDialog.findViewById(R.id.usernameTextView);
                                TextView passwordTV = (TextView) usernameAndPasswordDialog.findViewById(R.id.passwordTextView);

                                final TextView loginButton = (TextView) usernameAndPasswordDialog.findViewById(R.id.loginButtonTextView);

                                //EditTexts
                                final EditText usernameET = (EditText) usernameAndPasswordDialog.findViewById(R.id.usernameInputEditText);
                                final EditText passwordET = (EditText) usernameAndPasswordDialog.findViewById(R.id.passwordInputEditText);

                                //Setting fonts
                                appName.setTypeface(varelaRoundFont);
                                loginButton.setTypeface(varelaRoundFont);

                                usernameTV.setTypeface(firaSansFont);
                                passwordTV.setTypeface(firaSansFont);

                                //Customizing dialog
                                usernameAndPasswordDialog.show();
                                WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
                                lp.copyFrom(usernameAndPasswordDialog.getWindow().getAttributes());

                                usernameAndPasswordDialog.getWindow().setAttributes(lp);

                                // Clears the default window background so only the layout's own
                                // drawing shows.
                                usernameAndPasswordDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

                                usernameET.addTextChangedListener(new TextWatcher() {
                                    @Override
                                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                                    }

                                    @Override
                                    public void onTextChanged(CharSequence s, int start, int before, int count) {

                                        // Warns on every change while the text holds a colon; the
                                        // text is not altered and the login button still works.
                                        if(s.toString().contains(":")) {

                                            Toast.makeText(getApplicationContext(), "Username cannot contain a colon", Toast.LENGTH_LONG).show();
                                        }
                                    }

                                    @Override
                                    public void afterTextChanged(Editable s) {

                                    }
                                });

                                loginButton.setOnClickListener(new View.OnClickListener() {

                                    @Override
                                    public void onClick(View v) {

                                        // An empty username or password shows the toast below.
                                        if(usernameET.getText().length() > 0 && passwordET.getText().length() > 0) {

                                            // Both fields are non-empty here, so neither string is
                                            // empty.
                                            String username = usernameET.getText().toString();
                                            String password = passwordET.getText().toString();

                                            // Request URL is base + login path + appId, so app 7
                                            // gives base + path + "7".
                                            String url = mainURL + getString(R.string.getAppLoginURLUrl) + appId;
                                            String suffix = getString(R.string.getAppAccessToken);
                                            String getAccessTokenUrl = mainURL + suffix;

                                            // Sends the credentials with the mobile key; on
                                            // success the listener's string is the access token.
                                            VolleyCalls.appBasicAuthentication(getApplicationContext(), url, mobileKey, username, password, new GetAppLoginURLListener() {
                                                @Override
                                                public void onURLReceive(String accessToken) {

                                                    // The tapped row's app gets the token before it is
                                                    // serialized.
                                                    ThirdPartyApp app = appsList.get(position);
                                                    app.setAccessToken(accessToken);

                                                    // Merges into the stored JSON list: a non-empty list
                                                    // is appended to, while a missing or empty one is
                                                    // replaced by a new one-item list; the flags are set
                                                    // either way.
                                                    String appsJson = sharedPreferences.getString("ThirdPartyApps", null);

                                                    if (appsJson != null) {

                                                        List<ThirdPartyApp> appsInPrefs;

                                                        Gson gson = new Gson();
                                                        Type type = new TypeToken<List<ThirdPartyApp>>() {
                                                        }.getType();

                                                        appsInPrefs = gson.fromJson(appsJson, type);

                                                        // Gson builds new objects, so stored entries are
                                                        // written back as they were and the tapped app is
                                                        // appended.
                                                        if (appsInPrefs.size() != 0) {
                                                            app.setAdded(true);
                                                            app.setIsDefault(false);
                                                            app.setShowInActions(false);
                                                            appsInPrefs.add(app);

                                                            String latestApps = gson.toJson(appsInPrefs);

                                                            SharedPreferences.Editor editor = sharedPreferences.edit();
                                                            editor.putString("ThirdPartyApps", latestApps);
                                                            // commit() saves synchronously before
                                                            // SettingsActivity starts.
                                                            editor.commit();

                                                            Intent intent = new Intent(ThirdPartyAppsActivity.this, SettingsActivity.class);
                                                            startActivity(intent);

                                                        } else {

                                                            // Parsed list is empty, e.g. "[]": the value is
                                                            // replaced by a one-item list; flags set after the
                                                            // add still reach the JSON because the list holds
                                                            // the same object.
                                                            List<ThirdPartyApp> newAppsList = new ArrayList<ThirdPartyApp>();

                                                            newAppsList.add(app);

                                                            app.setAdded(true);
                                                            app.setIsDefault(false);
                                                            app.setShowInActions(false);

                                                            String currentApps = new Gson().toJson(newAppsList);
                                                            SharedPreferences.Editor editor = sharedPreferences.edit();
                                                            editor.putString("ThirdPartyApps", currentApps);
                                                            editor.commit();

                                                            Intent intent = new Intent(ThirdPartyAppsActivity.this, SettingsActivity.class);
                                                            startActivity(intent);
                                                        }

                                                    } else {

                                                        // No value stored yet: the same one-item list as the
                                                        // empty case is written.
                                                        List<ThirdPartyApp> newAppsList = new ArrayList<ThirdPartyApp>();

                                                        newAppsList.add(app);

                                                        app.setAdded(true);
                                                        app.setIsDefault(false);
                                                        app.setShowInActions(false);

                                                        String currentApps = new Gson().toJson(newAppsList);
                                                        SharedPreferences.Editor editor = sharedPreferences.edit();
                                                        editor.putString("ThirdPartyApps", currentApps);
                                                        editor.commit();

                                                        Intent intent = new Intent(ThirdPartyAppsActivity.this, SettingsActivity.class);
                                                        startActivity(intent);
                                                    }

                                                    // Dismissed after Settings is started; this activity
                                                    // is not finished, so it stays beneath Settings.
                                                    usernameAndPasswordDialog.dismiss();
                                                }

                                                // On failure the dialog stays open and the server's
                                                // message is shown.
                                                @Override
                                                public void onErrorResponse(String errorMessage) {
                                                    Toast.makeText(getApplicationContext(), errorMessage, Toast.LENGTH_LONG).show();
                                                }
                                            });
                                        }
                                        else {

                                            Toast.makeText(getApplicationContext(),"Please enter username and password to log in.",Toast.LENGTH_LONG).show();
                                        }
                                    }
                                });
                            }

                            //OAuth
                            else if(authType == 2) {

                                // Same URL form as the type-1 login request; here the answer is
                                // the login page address.
                                String url = mainURL + getString(R.string.getAppLoginURLUrl) + appId;

                                VolleyCalls.getAppLogin(getApplicationContext(), url, mobileKey, new GetAppLoginURLListener() {
                                    @Override
                                    public void onURLReceive(String loginUrl) {

                                        // The extra names must match what
                                        // ThirdPartyAppWebViewActivity reads: "AppLoginURL",
                                        // "appId" and "mobileKey".
                                        Intent intent = new Intent(ThirdPartyAppsActivity.this, ThirdPartyAppWebViewActivity.class);

                                        intent.putExtra("AppLoginURL", loginUrl);
                                        intent.putExtra("appId", appId);
                                        intent.putExtra("mobileKey", mobileKey);

                                        startActivity(intent);
                                    }

                                    @Override
                                    public void onErrorResponse(String errorMessage) {
                                    }
                                });
                            }

                            else {

                                // The dialog and web login are both skipped for an unknown type.
                                Toast.makeText(getApplicationContext(),"Authentication type is invalid.",Toast.LENGTH_LONG).show();
                            }
                        }
                    });
                }else {

                    // No app left: the separator is hidden and the note shown; the list gets no
                    // adapter or listener.
                    findViewById(R.id.separator).setVisibility(View.GONE);
                    noAppsNoteLL.setVisibility(View.VISIBLE);
                }
            }
            @Override
            public void onErrorResponse(String errorMessage) {

                // A failed fetch only shows a generic message; the list gets no adapter.
                Toast.makeText(getApplicationContext(), "Something went wrong.", Toast.LENGTH_LONG).show();
            }
        });
    }
}
