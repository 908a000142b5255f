/*
 * Runs a browser-based sign-in inside a WebView and then chains backend requests that store the
 * resulting session. onCreate either loads a logout page passed in the intent or asks getLoginUrl
 * for a login page. startWebView watches navigations for an authcode parameter; that starts
 * getPelledexUrl, whose success starts getAccessToken, whose success starts getUserInfo. The steps
 * pass data through one SharedPreferences file (auth_url, service URL, tokens, user name), so each
 * step reads what the step before committed. A logout redirect blanks the session values and
 * restarts the login, and onDestroy wipes the WebView's cache, history and cookies.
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

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import pl.droidsonroids.gif.GifTextView;

public class WebViewActivity extends AppCompatActivity {

    /**
     * The one WebView for the whole flow; every startWebView call replaces its clients before
     * loading a new page.
     */
    private WebView webvw;
    /**
     * Loading spinner, shown in onCreate and hidden by the first progress report or finished page.
     */
    GifTextView gif;
    /**
     * Value of the "Upload" extra; getUserInfo treats anything other than "No" or empty as a
     * request to continue to PreviewViewPager.
     */
    private String upload;
    private String docType;
    /**
     * Endpoint that getLoginUrl posts the client id to; kept in a field so that later restarts of
     * the login can reuse it.
     */
    private String apiUrl;
    private String editTextValue;
    Context context;
    private String getSettingsURL;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_web_view);

        gif = (GifTextView) findViewById(R.id.spingif);
        gif.setVisibility(View.VISIBLE);
        TextView closeTextView = (TextView) findViewById(R.id.closeWebViewTextView);
        // Raises the close label above its sibling views so it stays visible and clickable over
        // the page.
        closeTextView.bringToFront();
        closeTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WebViewActivity.this.finish();
                // Called right after finish so the slide-out animation replaces the default
                // transition.
                overridePendingTransition(R.anim.enter_from_left, R.anim.exit_to_right);
            }
        });

        // Assumes the intent carries extras; every key read here falls back to an empty string
        // when absent.
        Bundle bundle = getIntent().getExtras();
        String extraLogOutUrl = bundle.getString("logoutUrl", "");

        upload = bundle.getString("Upload", "");
        docType = bundle.getString("DocType", "");
        apiUrl = bundle.getString("apiUrlString", "");
        editTextValue = bundle.getString("urlEditTextVal", "");

        webvw = (WebView) findViewById(R.id.pelledexWebView);

        // A non-empty logoutUrl means the user is signed out first; the logout redirect carrying
        // logout_success_state=true later calls getLoginUrl. Without it, the login URL is fetched
        // at once.
        if (!extraLogOutUrl.equals("")) {
            startWebView(extraLogOutUrl, editTextValue);
        } else {
            getLoginUrl(apiUrl, editTextValue);
        }
    }


    /**
     * Installs fresh client callbacks on the shared WebView and loads url with JavaScript and DOM
     * storage enabled.
     */
    private void startWebView(String url, String editTextVal) {
        // Hide the loading animation once the page starts reporting progress
        webvw.setWebChromeClient(new WebChromeClient() {

            public void onProgressChanged(WebView view, int newProgress)
            {
                super.onProgressChanged(view, newProgress);
                gif.setVisibility(View.GONE);
            }
        });

        webvw.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);

                gif.setVisibility(View.GONE);

                // After a logout page finishes, fetches a new login URL; getLoginUrl then calls
                // startWebView, which loads the login page in this same WebView.
                if (url.contains("logout_success_state=true")) {


                    getLoginUrl(apiUrl, editTextValue);
                }
            }


            // Captures the auth code from the redirect, or clears the session after logout
            public boolean shouldOverrideUrlLoading(WebView view, String urlNewString) {
                // Everything between "authcode=" and the next "&" is taken as the code, e.g.
                // ".../cb?authcode=abc&state=1" gives "abc". If nothing follows "authcode=", split
                // drops the trailing empty piece, index 1 throws, and the catch below swallows it.
                // The value is not URL-decoded.
                if (urlNewString.contains("authcode=")) {
                    try {
                        String authcode = urlNewString.split("authcode=")[1].split("&")[0];

                        SharedPreferences preferences = getSharedPreferences(getString(R.string.pref_file_name), MODE_PRIVATE);
                        SharedPreferences.Editor editor = preferences.edit();
                        editor.putString(getString(R.string.authcode), authcode);
                        // commit writes synchronously, so the code is stored before any request
                        // below starts.
                        editor.commit();

                        // auth_url was stored by getLoginUrl; without it there is no base for the
                        // next request, so the chain stops with a toast.
                        String authUrl = preferences.getString(getString(R.string.auth_url), "");

                        if (!authUrl.equals("")) {
                            getPelledexUrl(authcode,authUrl);
                        } else {
                            Toast.makeText(WebViewActivity.this, "No auth_url", Toast.LENGTH_LONG).show();
                        }


                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                } else if(urlNewString.contains("logout_success_state=true")) {

                    // Session keys are set to empty strings rather than removed; readers that
                    // default to "" see the same thing either way.
                    SharedPreferences preferences = getSharedPreferences(getString(R.string.pref_file_name), MODE_PRIVATE);
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putString(getString(R.string.stateUploadToPelledex), "");
                    editor.putString(getString(R.string.pelledex_username), "");
                    editor.putString(getString(R.string.authcode), "");
                    editor.putString(getString(R.string.accesstoken), "");
                    editor.putString(getString(R.string.refreshtoken), "");
                    editor.putString(getString(R.string.expirein), "");
                    editor.commit();


                }
                // Every other URL, including the authcode redirect, still loads in the WebView. A
                // logout URL is not loaded; instead onPageFinished is invoked directly, so the
                // restart in onPageFinished runs.
                if (!urlNewString.contains("logout_success_state=true")) {
                        view.loadUrl(urlNewString);
                } else {
                    onPageFinished(view,urlNewString);
                }
                // Returning true tells the WebView that the navigation was handled here and not by
                // the default loader.
                return true;

            }

        });
                // Settings are applied before loadUrl so the first page's scripts already run with
                // them.
                webvw.getSettings().setJavaScriptEnabled(true);
                webvw.getSettings().setDomStorageEnabled(true);
                webvw.loadUrl(url);

    }


    /**
     * Posts {"ClientId": ...} as JSON to apiUrlString. The "url" field of the response is both the
     * login page to open and, cut at "/oauth2", the base stored as auth_url.
     */
    public void getLoginUrl(final String apiUrlString, final String editTextValString) {

        // A new RequestQueue is built on each call rather than shared.
        RequestQueue requestQueue = Volley.newRequestQueue(this);

        JSONObject jsonObject = new JSONObject();
        // Stays null if building the JSON fails, in which case getBody sends no body.
        String requestBody = null;
        try {
            jsonObject.put("ClientId", getString(R.string.clientId));
            requestBody = jsonObject.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        final String finalJsonStr = requestBody;
        Response.Listener<String> listener = new Response.Listener<String>() {
            @Override
            public void onResponse(final String response) {

                    // startWebView touches the WebView, so the handling runs on the UI thread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            String clientUrl = null;
                            try {
                                clientUrl = new JSONObject(response).getString("url");
                            } catch (JSONException e) {
                                e.printStackTrace();
                                // Not a portal's answer: shown like a failed request.
                                Toast.makeText(getApplicationContext(),"Invalid URL",Toast.LENGTH_LONG).show();
                                return;
                            }
                            String[] authTrimmed = clientUrl.split("/oauth2");
                            String authUrl = authTrimmed[0];

                            SharedPreferences preferences = getSharedPreferences(getString(R.string.pref_file_name), MODE_PRIVATE);
                            SharedPreferences.Editor editor = preferences.edit();
                            editor.putString(getString(R.string.auth_url), authUrl);
                            editor.commit();

                            try {
                                // The response is parsed a second time; the first parse has
                                // already shown that "url" exists.
                                String url = new JSONObject(response).getString("url");
                                startWebView(url, editTextValString);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    });

            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                // Network and HTTP failures show the same message as a response without a "url"
                // field.
                Toast.makeText(getApplicationContext(),"Invalid URL",Toast.LENGTH_LONG).show();
            }
        };

        StringRequest stringRequest = new StringRequest(Request.Method.POST, apiUrlString, listener, errorListener) {
            @Override
            public String getBodyContentType() {
                return "application/json; charset=utf-8";
            }
            @Override
            public byte[] getBody() {
                try {
                    // A null body means the POST carries no content, which is what happens when
                    // building the JSON failed.
                    return finalJsonStr == null ? null : finalJsonStr.getBytes("utf-8");
                } catch (UnsupportedEncodingException e) {
                    VolleyLog.wtf("Unsupported Encoding while trying to get the bytes of %s using %s", finalJsonStr, "utf-8");
                    return null;
                }
            }

        };
        requestQueue.add(stringRequest);
    }

    /**
     * Posts to auth_url plus a configured path, sending the client credentials and the code as
     * headers with no body. The "serviceEndpointUri" from the response becomes the base URL for
     * getAccessToken and getUserInfo.
     */
    public void getPelledexUrl(final String authCode, final String authUrl) {

        // Strips whitespace around the code taken from the redirect URL.
        final String authcode = authCode.trim();

        String pelledexUrlRequest = authUrl + getString(R.string.getPelledexApiUrl);

        RequestQueue requestQueue = Volley.newRequestQueue(this);

        Response.Listener<String> listener = new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    String connectedPelledexUrl = new JSONObject(response).getString("serviceEndpointUri");

                    SharedPreferences pref = getSharedPreferences(getString(R.string.pref_file_name), MODE_PRIVATE);
                    SharedPreferences.Editor editor = pref.edit();
                    editor.putString(getString(R.string.connectedPelledexUrl), connectedPelledexUrl);
                    // Must be committed before getAccessToken, which reads this URL back from
                    // preferences instead of taking it as a parameter.
                    editor.commit();

                    Log.e("Pelledex Url", connectedPelledexUrl);

                    getAccessToken(authcode);

                    Log.e("GetAccessToken Done","GetAccessToken Done");

                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(getApplicationContext(), "Something went wrong.", Toast.LENGTH_LONG).show();
                }
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                // networkResponse is null for failures with no HTTP reply, such as timeouts. When
                // present, its body is decoded only for logging.
                if (error.networkResponse != null) {
                    try {
                        String responseBody = new String( error.networkResponse.data, "utf-8" );
                        JSONObject jObj = new JSONObject(responseBody);
                        Log.e("aaa responseBody=",responseBody);

                    } catch (JSONException e) {
                    } catch (UnsupportedEncodingException e) {}
                }

                error.printStackTrace();

                // Restart the login flow
                Bundle bundleLogout = getIntent().getExtras();
                // Same choice as in onCreate. On failure, the flow restarts from the logout page
                // if one was given, otherwise from a new login URL.
                String extraLogOutUrl = bundleLogout.getString("logoutUrl", "");

                if (!extraLogOutUrl.equals("")) {
                    startWebView(extraLogOutUrl, editTextValue);
                } else {
                    getLoginUrl(apiUrl, editTextValue);
                }

            }
        };

        StringRequest stringRequest = new StringRequest(Request.Method.POST, pelledexUrlRequest, listener, errorListener) {

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("client_id", getString(R.string.clientId));
                headers.put("client_secret", getString(R.string.clientSecret));
                headers.put("oauth_code", authcode.trim());

                return headers;
            }
        };

        requestQueue.add(stringRequest);
    }

    /**
     * Exchanges the code through a form-encoded POST to the stored service URL plus a configured
     * path. On success it stores the access token, refresh token and expiry, then calls
     * getUserInfo.
     */
    public void getAccessToken(final String authCode) {

        SharedPreferences preferences = getApplicationContext().getSharedPreferences(getString(R.string.pref_file_name), Context.MODE_PRIVATE);
        // Empty if getPelledexUrl has stored nothing, in which case the request URL is only the
        // configured path.
        final String connectedPelledexUrl = preferences.getString(getString(R.string.connectedPelledexUrl), "");
        String getAccessToken = connectedPelledexUrl + getString(R.string.getAccessToken);

        RequestQueue requestQueue = Volley.newRequestQueue(this);

        // The code is inserted as is, without URL-encoding, so it must already be safe in a form
        // body.
        final String requestbody_formurlencoded = "grant_type=" + getString(R.string.grantType1)
                + "&client_id=" + getString(R.string.clientId)
                + "&client_secret=" + getString(R.string.clientSecret)
                + "&code=" + authCode;

        Response.Listener<String> listener = new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {

                try {
                    JSONObject jsonObject = new JSONObject(response);
                    String access_token = jsonObject.getString("access_token");
                    String refresh_token = jsonObject.getString("refresh_token");
                    // getString also accepts a numeric field, turning 3600 into "3600", so the
                    // expiry is stored as text.
                    String expires_in = jsonObject.getString("expires_in");

                    SharedPreferences pref = getSharedPreferences(getString(R.string.pref_file_name), MODE_PRIVATE);
                    SharedPreferences.Editor editor = pref.edit();
                    editor.putString(getString(R.string.accesstoken), access_token);

                    editor.putString(getString(R.string.refreshtoken), refresh_token);
                    editor.putString(getString(R.string.expirein), expires_in);
                    editor.commit();

                    // The service URL already in hand is passed on rather than read from
                    // preferences again.
                    getUserInfo(connectedPelledexUrl);

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                error.printStackTrace();
                Toast.makeText(getApplicationContext(), "Something went wrong.", Toast.LENGTH_LONG).show();

            }
        };

        StringRequest stringRequest = new StringRequest(Request.Method.POST, getAccessToken, listener, errorListener) {


            @Override
            public String getBodyContentType() {
                return "application/x-www-form-urlencoded";
            }

            @Override
            public byte[] getBody() {
                try {
                    return requestbody_formurlencoded == null ? null : requestbody_formurlencoded.getBytes("utf-8");
                } catch (UnsupportedEncodingException e) {
                    VolleyLog.wtf("Unsupported Encoding while trying to get the bytes of %s using %s", requestbody_formurlencoded, "utf-8");
                    return null;
                }
            }
        };
        requestQueue.add(stringRequest);
    }

    /**
     * GETs the user record from the service URL with the stored access token as a bearer header.
     * It stores the user name and id, marks the upload state as "ask", then moves to the next
     * screen.
     */
    public void getUserInfo(final String connectedPelledexUrl) {

        String getEmailAddress = connectedPelledexUrl + getString(R.string.getEmailAdd);
        SharedPreferences sharedPreferences = getSharedPreferences(getString(R.string.pref_file_name), Context.MODE_PRIVATE);

        final String tempAuthToken = sharedPreferences.getString(getString(R.string.accesstoken), "");
        // An empty stored token still produces the header value "bearer ".
        final String AuthToken = "bearer " + tempAuthToken;

        StringRequest stringRequest = new StringRequest(Request.Method.GET, getEmailAddress,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            String username = jsonObject.getString("userName");
                            String userId = jsonObject.getString("id");

                            SharedPreferences pref = getSharedPreferences(getString(R.string.pref_file_name), MODE_PRIVATE);
                            SharedPreferences.Editor editor = pref.edit();
                            editor.putString(getString(R.string.pelledex_username), username);
                            editor.putString(getString(R.string.pelledex_userid), userId);
                            // "ask" marks a signed-in session; the logout branch in startWebView
                            // resets it to "".
                            editor.putString(getString(R.string.stateUploadToPelledex), "ask");
                            editor.commit();

                            // In the upload branch this activity is not finished directly.
                            // FLAG_ACTIVITY_CLEAR_TOP closes it when a PreviewViewPager already
                            // sits below it in the task.
                            if (!upload.equals("No") && !upload.equals("")) {
                                Intent intent = new Intent(WebViewActivity.this, PreviewViewPager.class);
                                intent.putExtra("uploadToPelledexStart", "Yes");
                                intent.putExtra("DocType",docType);
                                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                startActivity(intent);
                            } else {
                                Intent intent = new Intent(WebViewActivity.this, SettingsActivity.class);
                                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                startActivity(intent);
                                WebViewActivity.this.finish();
                                overridePendingTransition(R.anim.enter_from_left, R.anim.exit_to_right);
                            }

                            String urlString = pref.getString(getString(R.string.connectedPelledexUrl), "https://auth.docservice.example");

                            // Default_App is written only when it has never been set, so an
                            // existing choice is kept. The editor can be reused after the earlier
                            // commit.
                            String defaultApp=pref.getString("Default_App",null);
                            if(defaultApp==null)
                            {
                                editor.putString("Default_App","Pelledex");
                                editor.commit();
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
                Toast.makeText(getApplicationContext(), "Something went wrong.", Toast.LENGTH_LONG).show();
            }
        }) {

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("Authorization", AuthToken);
                return headers;
            }
        };

        // Instantiate the RequestQueue.
        RequestQueue queue = Volley.newRequestQueue(this);
        queue.add(stringRequest);
    }

    /**
     * Clears the WebView's cache (including disk files), its history and saved form data, then all
     * cookies, so the next sign-in starts without a session.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        webvw.clearCache(true);
        webvw.clearHistory();
        WebSettings webSetting = webvw.getSettings();
        webSetting.setSaveFormData(false);
        webSetting.setSavePassword(false);
        // Devices at API 22 or later use the newer cookie calls; older ones go through
        // CookieSyncManager so the removal is synced to storage.
        if (android.os.Build.VERSION.SDK_INT  >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            // A null callback means completion is not reported; flush then writes the cleared
            // state to storage.
            CookieManager.getInstance().removeAllCookies(null);
            CookieManager.getInstance().flush();
        } else {
            CookieSyncManager cookieSyncMngr= CookieSyncManager.createInstance(this);
            cookieSyncMngr.startSync();
            CookieManager cookieManager= CookieManager.getInstance();
            cookieManager.removeAllCookie();
            cookieManager.removeSessionCookie();
            cookieSyncMngr.stopSync();
            cookieSyncMngr.sync();
        }


    }

}
