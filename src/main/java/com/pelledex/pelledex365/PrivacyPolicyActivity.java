package com.pelledex.pelledex365;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.pelledex.pelledex365.utils.Utils;

/**
 * The Policy Activity loads up the Privacy Policy page for Pelledex 365.
 */
public class PrivacyPolicyActivity extends AppCompatActivity {

    /**
     * Request code sent with the INTERNET request and matched in onRequestPermissionsResult;
     * results with any other code go to the superclass.
     */
    private static final int REQUEST_INTERNET_PERMISSION = 1;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_privacy_policy);

        //check if INTERNET permission is granted
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.INTERNET) != PackageManager.PERMISSION_GRANTED) {

            // if not granted, request it
            requestInternetPermission();
        }

        WebView webView = (WebView) findViewById(R.id.webview);
        // Without this client, tapped links inside the page would be handed to the default browser
        // instead of staying in this WebView.
        webView.setWebViewClient(new Pelledex365WebViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setUserAgentString("Android WebView");
        // The page loads straight away; requestPermissions does not block, so loading never waits
        // for the user's answer.
        webView.loadUrl("https://docs-portal.example/privacy.html");
    }

    /**
     * @param requestCode - checking if the returned request code from the callback matches the requested code
     * @param permissions
     * @param grantResults
     *
     * Callback received when the INTERNET permission request has been completed.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {

        // Only the INTERNET request code is handled here.
        switch(requestCode){
            case REQUEST_INTERNET_PERMISSION:
                // check if exactly one permission is granted, and this is what you asked for
                if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     *  Requests the INTERNET permission, unless the user has denied it before.
     */
    private void requestInternetPermission(){

        //check if user has denied INTERNET permission request before
        if(!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.INTERNET)) {

            // Request INTERNET permission
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.INTERNET}, REQUEST_INTERNET_PERMISSION);

        }
    }

    /**
     * This class allows you to handle requests loaded into WebView whitout opening default web browser.
     */
    private class Pelledex365WebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {

            // With a connection the link is loaded here and true is returned; without one, false
            // lets the WebView handle the URL itself.
            if (Utils.isNetworkAvailable(getApplicationContext())) {
                view.loadUrl(url);
                return true;
            } else {
                return false;
            }
        }
    }

    @Override
    public void onBackPressed() {

        super.onBackPressed();

        // Runs after super.onBackPressed so this slide animation replaces the default closing
        // transition.
        overridePendingTransition(R.anim.enter_from_left, R.anim.exit_to_right);

    }
}
