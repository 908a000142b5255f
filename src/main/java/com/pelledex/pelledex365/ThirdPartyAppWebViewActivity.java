/*
 * Runs a third-party app's web login inside a WebView and turns a successful login into a stored
 * connection. onCreate reads the login URL, app id and mobile key from the launching intent and
 * loads that URL. The WebViewClient checks each navigation for a success redirect that carries an
 * auth code. VolleyCalls then exchanges that code for an access token. The app object, taken from
 * ThirdPartyAppsActivity's static appsList, is flagged and appended to the JSON list kept under
 * the "ThirdPartyApps" preference, and SettingsActivity opens. A GIF spinner covers pending work,
 * and onDestroy wipes the WebView's cache, history and cookies.
 */
package com.pelledex.pelledex365;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;
import android.widget.Toast;

import com.pelledex.pelledex365.entity.ThirdPartyApp;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import pl.droidsonroids.gif.GifTextView;

public class ThirdPartyAppWebViewActivity extends AppCompatActivity {


    private WebView appLoginView;
    /**
     * Loading spinner: visible from onCreate and again while the token is fetched, hidden on page
     * progress, on page finish and on either token result.
     */
    GifTextView gif;
    /**
     * Key taken from the launching intent and sent with the token request.
     */
    String mobileKey;
    /**
     * Id of the app being connected, 0 when the intent has no "appId" extra; used to find the app
     * in ThirdPartyAppsActivity.appsList.
     */
    int appId;
    Context context;
    SharedPreferences sharedPreferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_third_party_app_web_view);

        appLoginView = (WebView) findViewById(R.id.appWebView);
        gif = (GifTextView) findViewById(R.id.spinGif);

        gif.setVisibility(View.VISIBLE);

        TextView closeButton = (TextView) findViewById(R.id.closeAppWebViewTextView);
        // Raises the close button above its sibling views so the WebView does not cover it.
        closeButton.bringToFront();

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                finish();
                // Called right after finish() so these slide animations replace the default exit
                // transition of this screen.
                overridePendingTransition(R.anim.enter_from_left,R.anim.exit_to_right);
            }
        });

        // ThirdPartyAppsActivity opens the same file under the same name.
        sharedPreferences = getApplicationContext().getSharedPreferences(getString(R.string.pref_file_name),Context.MODE_PRIVATE);

        Intent recievedIntent = getIntent();

        String appLoginUrl = recievedIntent.getStringExtra("AppLoginURL");
        appId = recievedIntent.getIntExtra("appId",0);
        mobileKey = recievedIntent.getStringExtra("mobileKey");

        startWebView(appLoginUrl);
    }

    private void startWebView(String url) {



        //Hide the loading spinner once the page starts loading
        appLoginView.setWebChromeClient(new WebChromeClient() {

            // Any progress report hides the spinner, so it goes on the first report rather than
            // when the page is complete.
            public void onProgressChanged(WebView view, int progress) {
                super.onProgressChanged(view,progress);

                gif.setVisibility(View.GONE);

            }
        });

        appLoginView.setWebViewClient(new WebViewClient() {

            //Keeps links inside this webview instead of opening a browser
            public boolean shouldOverrideUrlLoading(WebView view, String url) {

                // Only a URL holding both "authCode=" and "loginsuccess" ends the login; every
                // other URL goes to the else branch.
                if(url.contains("authCode=") && url.contains("loginsuccess")) {

                    // The code is the text between the first and second "=":
                    // "loginsuccess?authCode=abc123" splits into ["loginsuccess?authCode",
                    // "abc123"], giving "abc123".
                    String[] splitUrlString = url.split("=");

                    String authCode = splitUrlString[1];

                    // The spinner returns and stays up until the token call answers.
                    gif.setVisibility(View.VISIBLE);

                    // The app is found in the list ThirdPartyAppsActivity filled, so that list
                    // must still hold this appId; the code is stored on it before the exchange
                    // starts.
                    ThirdPartyApp app = ThirdPartyApp.getAppByID(ThirdPartyAppsActivity.appsList, appId);
                    app.setAuthCode(authCode);

                    getAccessTokenForApp(authCode);

                }else {
                    // The URL is loaded into this same view, and onPageFinished is then called
                    // directly, which hides the spinner at once instead of after the load.
                    view.loadUrl(url);

                    onPageFinished(view, url);
                }

                // Returning true tells the WebView this method handled the URL, both for the
                // success redirect, which is never loaded, and for the loadUrl above.
                return true;
            }

            /* This is called when the page has finished loading */
            public void onPageFinished(WebView view, String url)
            {
                super.onPageFinished(view, url);

                gif.setVisibility(View.GONE);
            }
        });

        //Now enable javascript
        appLoginView.getSettings().setJavaScriptEnabled(true);

        // Lets pages use localStorage and sessionStorage.
        appLoginView.getSettings().setDomStorageEnabled(true);

        appLoginView.loadUrl(url);

    }

    /**
     * Builds the token URL as the base URL plus the token path, sends appId, mobileKey and the
     * code, and either saves the app or reports the error in the listener.
     */
    public void getAccessTokenForApp(String authCode) {
        String mainURL = getString(R.string.thirdPartyAppsBaseURL);
        String accessTokenUrl = mainURL + getString(R.string.getAppAccessToken);

        VolleyCalls.getAccessToken(getApplicationContext(), accessTokenUrl, appId, mobileKey, authCode, new GetAppAccessTokenListener() {
            @Override
            public void onAccessTokenReceive(String accessToken) {

                ThirdPartyApp app = ThirdPartyApp.getAppByID(ThirdPartyAppsActivity.appsList, appId);
                // The token is set on the shared object, so the instance held in appsList carries
                // it too.
                app.setAccessToken(accessToken);

                // The preference holds a JSON array of ThirdPartyApp; null (none saved yet) and
                // "[]" (all disconnected) both mean no app is stored.
                String appsJson = sharedPreferences.getString("ThirdPartyApps", null);

                if (appsJson != null && !appsJson.equals("[]")) {

                    List<ThirdPartyApp> appsInPrefs;

                    Gson gson = new Gson();
                    Type type = new TypeToken<List<ThirdPartyApp>>() {
                    }.getType();

                    // Gson builds new objects from the JSON, so the existing entries are written
                    // back as they were and this app is appended after them.
                    appsInPrefs = gson.fromJson(appsJson, type);

                    // If parsing still yields an empty list, nothing is written, yet the spinner
                    // is hidden and Settings opens below.
                    if (appsInPrefs.size() != 0) {
                        // Flags are set before serializing: marked added, not default and not
                        // shown in actions.
                        app.setAdded(true);
                        app.setIsDefault(false);
                        app.setShowInActions(false);
                        appsInPrefs.add(app);

                        SharedPreferences.Editor editor = sharedPreferences.edit();
                        editor.putString("ThirdPartyApps", gson.toJson(appsInPrefs));
                        // commit() writes synchronously, so the updated list is saved before
                        // SettingsActivity starts.
                        editor.commit();
                    }

                    gif.setVisibility(View.GONE);

                    Intent intent = new Intent(ThirdPartyAppWebViewActivity.this, SettingsActivity.class);
                    // This activity is not finished, so it stays on the back stack beneath
                    // Settings.
                    startActivity(intent);

                } else {

                    List<ThirdPartyApp> appsInPrefs = new ArrayList<ThirdPartyApp>();
                    // The flags below are set after the add, but the list holds the same object,
                    // so they still reach the JSON.
                    appsInPrefs.add(app);

                    app.setAdded(true);
                    app.setIsDefault(false);
                    app.setShowInActions(false);

                    String currentApps = new Gson().toJson(appsInPrefs);
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.putString("ThirdPartyApps", currentApps);
                    editor.commit();

                    gif.setVisibility(View.GONE);


                    Intent intent = new Intent(ThirdPartyAppWebViewActivity.this, SettingsActivity.class);
                    startActivity(intent);
                }

            }

            @Override
            public void onErrorResponse(String errorMessage) {

                // A failure is logged and shown; the spinner goes and this screen stays open.
                Log.e("ErrorAccessToken", errorMessage);
                gif.setVisibility(View.GONE);
                Toast.makeText(getApplicationContext(), errorMessage, Toast.LENGTH_LONG).show();
            }

        });
    }

    @Override
    public void onDestroy() {

        super.onDestroy();

        // Removes what the login left behind: cached content and back/forward history, then turns
        // off saving of form data and passwords for this WebView.
        appLoginView.clearCache(true);
        appLoginView.clearHistory();
        WebSettings settings = appLoginView.getSettings();
        settings.setSaveFormData(false);
        settings.setSavePassword(false);



        // API 22 and later remove all cookies and flush the store; older releases clear them
        // inside a started CookieSyncManager and sync afterwards, so the next login page opens
        // without this session's cookies.
        if (android.os.Build.VERSION.SDK_INT>=android.os.Build.VERSION_CODES.LOLLIPOP_MR1)
        {
            android.webkit.CookieManager.getInstance().removeAllCookies(null);
            android.webkit.CookieManager.getInstance().flush();
        }
        else
        {
            CookieSyncManager cookieSyncMngr=CookieSyncManager.createInstance(ThirdPartyAppWebViewActivity.this);
            cookieSyncMngr.startSync();
            CookieManager cookieManager=CookieManager.getInstance();
            cookieManager.removeAllCookie();
            cookieManager.removeSessionCookie();
            cookieSyncMngr.stopSync();
            cookieSyncMngr.sync();
        }

    }
}
