/*
 * Robolectric tests for the screens that list and connect third-party apps, configure a connected
 * app, list tag profiles, and show help pages and links. Connected apps live in preferences under
 * ThirdPartyApps as a Gson array of ThirdPartyApp. The default app lives under Default_App as
 * either a plain name or one app's JSON, so tests seed and read these keys through storedJson,
 * storedApps and prefs. Sign-ins make real HTTP calls through post, signIn and docVaultToken once
 * StubServices.up has run, and background results are awaited before asserting.
 * ThirdPartyAppsActivity.appsList is static, so setUp nulls it.
 */
package com.pelledex.pelledex365;

import static com.pelledex.pelledex365.StubServices.await;
import static com.pelledex.pelledex365.StubServices.kept;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.pelledex.pelledex365.e365emun.ColourFormat;
import com.pelledex.pelledex365.entity.E365Image;
import com.pelledex.pelledex365.entity.TagProfile;
import com.pelledex.pelledex365.entity.ThirdPartyApp;
import com.pelledex.pelledex365.utils.BitmapUtils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The third-party app screens (list and sign-in, app settings), tag profiles and the help screens,
 * against the stub server (StubServices).
 */
@RunWith(RobolectricTestRunner.class)
public class AppScreensTest {

    /**
     * The base address of the apps service that app sign-in pages are loaded from.
     */
    private static final String APPS = "https://apps.pelledex365.example";
    private Application app;

    @Before
    public void setUp() throws Exception {
        StubServices.up();
        app = RuntimeEnvironment.getApplication();
        // Nulled so each screen fetches the list again instead of reusing one from an earlier
        // test.
        ThirdPartyAppsActivity.appsList = null;
    }

    // ---- the screens

    @Test
    public void webSignInAppIsStoredWithItsAccessToken() throws Exception {
        // every app was disconnected before: the stored list is empty
        prefs().edit().putString("ThirdPartyApps", "[]").commit();
        // The server lists two apps and none is stored, so both show, in server order.
        ThirdPartyAppsActivity screen = appsScreen();
        ListView list = screen.findViewById(R.id.mainListView);
        assertEquals(Arrays.asList("FileBox", "DocuFlow"), names(list));

        // Row 1 is DocuFlow, which storedJson gives authType 2; tapping it starts a web view with
        // appId 2.
        tap(list, 1);
        await(() -> shadowOf(screen).peekNextStartedActivity() != null);
        Intent web = shadowOf(screen).getNextStartedActivity();
        assertEquals(2, web.getIntExtra("appId", 0));
        ThirdPartyAppWebViewActivity webScreen = Robolectric.buildActivity(ThirdPartyAppWebViewActivity.class, web).setup().get();
        WebView webView = webScreen.findViewById(R.id.appWebView);
        // The web view loads that app's sign-in page under the apps base address.
        assertEquals(APPS + "/apps/signin/2", shadowOf(webView).getLastLoadedUrl());

        // the user signs in on the app's page; it redirects with the auth code
        String location = signIn(APPS + "/apps/signin/2", "finn", "finn-pass");
        // The message argument puts the actual Location into the failure report.
        assertTrue(location, location.contains("loginsuccess?authCode="));
        // Handing the redirect to the web view's client is how the screen sees the auth code; it
        // then stores the app and opens Settings.
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, location);

        await(() -> shadowOf(webScreen).peekNextStartedActivity() != null);
        assertEquals(SettingsActivity.class.getName(), shadowOf(webScreen).getNextStartedActivity().getComponent().getClassName());
        List<ThirdPartyApp> stored = storedApps();
        assertEquals(1, stored.size());
        assertEquals(2, stored.get(0).getId());
        assertTrue(stored.get(0).getAdded());
        // the access token the stub issued for the code
        assertNotNull(stored.get(0).getAccessToken());
        // split on "=" with index 1 takes the text after the first "=", the code, so the stored
        // token was issued rather than copied from the code.
        assertNotEquals(location.split("=")[1], stored.get(0).getAccessToken());

        // connected again while another app is stored: stored as added all the same
        prefs().edit().putString("ThirdPartyApps", "[" + storedJson(1, "FileBox", false) + "]").commit();
        // Nulling the static list makes appsScreen fetch it again with FileBox already stored.
        ThirdPartyAppsActivity.appsList = null;
        appsScreen();
        // The same web intent starts a second web view activity.
        ThirdPartyAppWebViewActivity again = Robolectric.buildActivity(ThirdPartyAppWebViewActivity.class, web).setup().get();
        WebView againView = again.findViewById(R.id.appWebView);
        shadowOf(againView).getWebViewClient().shouldOverrideUrlLoading(againView, signIn(APPS + "/apps/signin/2", "finn", "finn-pass"));
        // The new app is appended after FileBox, so index 1 holds it.
        await(() -> storedApps().size() == 2);
        assertTrue(storedApps().get(1).getAdded());
    }

    @Test
    public void usernamePasswordAppSignsInThroughItsDialog() throws Exception {
        // DocuFlow is seeded as already added.
        prefs().edit().putString("ThirdPartyApps", "[" + storedJson(2, "DocuFlow", false) + "]").commit();
        ThirdPartyAppsActivity screen = appsScreen();
        ListView list = screen.findViewById(R.id.mainListView);
        // the app already added is left out
        assertEquals(Arrays.asList("FileBox"), names(list));

        // FileBox, with authType 1, signs in by username and password, so tapping it shows a
        // dialog instead of a web view.
        tap(list, 0);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.usernameInputEditText)).setText("erin");
        ((EditText) dialog.findViewById(R.id.passwordInputEditText)).setText("erin-pass");
        dialog.findViewById(R.id.loginButtonTextView).performClick();

        await(() -> shadowOf(screen).peekNextStartedActivity() != null);
        assertEquals(SettingsActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        // The dialog closes on success.
        assertFalse(dialog.isShowing());
        List<ThirdPartyApp> stored = storedApps();
        assertEquals(2, stored.size());
        // FileBox is appended after the seeded DocuFlow.
        ThirdPartyApp fileBox = stored.get(1);
        assertEquals(1, fileBox.getId());
        assertNotNull(fileBox.getAccessToken());
        assertFalse(fileBox.getDefault());
        // A fresh sign-in is neither the default nor shown in actions.
        assertFalse(fileBox.getShowInActions());
    }

    @Test
    public void defaultAppIsSavedAndShownInActions() throws Exception {
        // Both apps are stored, and Pelledex is the default as a plain name.
        prefs().edit().putString("ThirdPartyApps", "[" + storedJson(1, "FileBox", false) + "," + storedJson(2, "DocuFlow", false) + "]")
                .putString("Default_App", "Pelledex").commit();
        // a page tagged for DocVault, the default so far
        E365Image page = new E365Image("p.jpg", "p.jpg", "p.jpg", 0, ColourFormat.COLOUR, true);
        page.setTags("Invoice");
        // The page's tags and upload JSON are there so the test can see them cleared when an app
        // becomes the default.
        page.setUploadJson(new JSONObject().put("libraryId", "lib-invoices"));
        BitmapUtils.captureOriginalImagePathsList = new ArrayList<>(Arrays.asList(page));
        AppSettingsActivity screen = appSettings(1, "FileBox", false);
        TextView save = screen.findViewById(R.id.saveButtonTV);
        CheckBox showInActions = screen.findViewById(R.id.showInActionsCheckBox);
        // Save starts disabled until a setting changes.
        assertFalse(save.isEnabled());

        ((CheckBox) screen.findViewById(R.id.setAsDefaultCheckBox)).performClick();
        // Making an app the default ticks show-in-actions and locks it.
        assertTrue(showInActions.isChecked());
        assertFalse(showInActions.isEnabled());
        save.performClick();

        assertEquals(SettingsActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        // Default_App now holds FileBox's JSON, not a plain name.
        ThirdPartyApp defaultApp = new Gson().fromJson(prefs().getString("Default_App", null), ThirdPartyApp.class);
        assertEquals(1, defaultApp.getId());
        assertTrue(defaultApp.getDefault());
        ThirdPartyApp stored = ThirdPartyApp.getAppByID(storedApps(), 1);
        assertTrue(stored.getDefault());
        assertTrue(stored.getShowInActions());
        assertNull(page.getTags());
        // A new default app clears the Pelledex tags and upload JSON of the captured pages.
        assertNull(page.getUploadJson());
        // Emptied so the later saves run with no captured pages.
        BitmapUtils.captureOriginalImagePathsList.clear();

        // DocuFlow becomes the default instead; FileBox, saved without it, leaves DocuFlow the default
        screen = appSettings(2, "DocuFlow", false);
        ((CheckBox) screen.findViewById(R.id.setAsDefaultCheckBox)).performClick();
        screen.findViewById(R.id.saveButtonTV).performClick();
        // Only one app is default: making DocuFlow default clears FileBox's flag.
        assertFalse(ThirdPartyApp.getAppByID(storedApps(), 1).getDefault());
        screen = appSettings(1, "FileBox", false);
        ((CheckBox) screen.findViewById(R.id.showInActionsCheckBox)).performClick();
        // Saving FileBox with only show-in-actions changed must not take the default back.
        screen.findViewById(R.id.saveButtonTV).performClick();
        // Default_App still names DocuFlow, id 2, and the stored list agrees.
        assertEquals(2, new Gson().fromJson(prefs().getString("Default_App", "{}"), ThirdPartyApp.class).getId());
        assertTrue(ThirdPartyApp.getAppByID(storedApps(), 2).getDefault());
    }

    @Test
    public void disconnectedDefaultAppGivesDefaultBackToDocVault() throws Exception {
        String fileBox = storedJson(1, "FileBox", true);
        // A Pelledex access token is stored alongside the default FileBox.
        prefs().edit().putString("ThirdPartyApps", "[" + fileBox + "]").putString("Default_App", fileBox)
                .putString(app.getString(R.string.accesstoken), "docvault-token").commit();
        AppSettingsActivity screen = appSettings(1, "FileBox", true);

        // Disconnecting takes effect at once, with no confirmation dialog.
        screen.findViewById(R.id.disconnectAppbtn).performClick();

        // The only app is removed, and the default goes back to Pelledex by name.
        assertEquals(0, storedApps().size());
        assertEquals("Pelledex", prefs().getString("Default_App", null));
        // The toast names the disconnected app, then Settings opens.
        assertEquals("FileBox app disconnected.", ShadowToast.getTextOfLatestToast());
        assertEquals(SettingsActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void tappedTagProfileRequestsItsLibraryIndexes() throws Exception {
        // Two profiles in different libraries, so the tapped row's library can be told apart.
        ArrayList<TagProfile> profiles = new ArrayList<>(Arrays.asList(
                new TagProfile("tp-1", "Supplier invoices", "lib-invoices", "Invoices", "#ff0000", "false"),
                new TagProfile("tp-2", "Drafts", "lib-drafts", "Drafts", "#00ff00", "false")));
        Intent intent = new Intent(app, TagProfileActivity.class).putExtra("tagProfileList", profiles)
                .putExtra("accessToken", docVaultToken()).putExtra("pelledexURL", "https://services.docvault.example");
        TagProfileActivity screen = Robolectric.buildActivity(TagProfileActivity.class, intent).setup().get();
        ListView list = screen.findViewById(R.id.mainListView);
        // Building row 1 checks that the adapter binds each profile's name.
        View row = list.getAdapter().getView(1, null, list);
        assertEquals("Drafts", ((TextView) row.findViewById(R.id.tagProfile_name)).getText().toString());
        // The length before the tap, so only entries added by this tap are checked.
        int before = kept("indexRequests", "carol@docvault.example").length();

        tap(list, 0);

        await(() -> kept("indexRequests", "carol@docvault.example").length() > before);
        // The entry at the old length is the library of profile 0, the one tapped.
        assertEquals("lib-invoices", kept("indexRequests", "carol@docvault.example").getString(before));
    }

    @Test
    public void settingsOpensGettingStartedAndPrivacyPolicy() throws Exception {
        // Built without an intent, Settings still opens the help screens.
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();

        settings.findViewById(R.id.gettingStartedButtonLinearLayout).performClick();
        // open builds whatever activity the click started, from its intent.
        GettingStartedActivity gettingStarted = (GettingStartedActivity) open(settings);
        assertEquals("Getting Started", ((TextView) gettingStarted.findViewById(R.id.toolbar_title)).getText().toString());
        ViewGroup steps = (ViewGroup) ((ViewGroup) gettingStarted.findViewById(R.id.getting_started_scroll)).getChildAt(0);
        // The scroll view's single child holds five step views; the first shows the capture text.
        assertEquals(5, steps.getChildCount());
        assertEquals(app.getString(R.string.gettingStartedCapture), ((TextView) steps.getChildAt(0)).getText().toString());
        gettingStarted.findViewById(R.id.toolbarBackButton).performClick();
        assertTrue(gettingStarted.isFinishing());

        settings.findViewById(R.id.privacyPolicyLinearLayout).performClick();
        PrivacyPolicyActivity policy = (PrivacyPolicyActivity) open(settings);
        // The policy screen loads its page into its web view.
        assertEquals("https://docs-portal.example/privacy.html", shadowOf((WebView) policy.findViewById(R.id.webview)).getLastLoadedUrl());
    }

    @Test
    public void outlookOneStepMoreLinksOpenViewIntentsAndCloseFinishes() {
        OutlookOneStepMore screen = Robolectric.buildActivity(OutlookOneStepMore.class, new Intent(app, OutlookOneStepMore.class)).setup().get();

        screen.findViewById(R.id.pelledex365WebTextView).performClick();
        Intent web = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        // Each link starts a view intent to a fixed page of the product site.
        assertEquals("http://www.capture-app.example/", web.getDataString());
        screen.findViewById(R.id.dwnload365TextView).performClick();
        assertEquals("http://www.capture-app.example/download", shadowOf(screen).getNextStartedActivity().getDataString());

        screen.findViewById(R.id.closeImageView).performClick();
        // Close finishes the screen.
        assertTrue(screen.isFinishing());
    }

    // ---- rules and error paths

    @Test
    public void wrongPasswordKeepsTheDialogAndStoresNothing() throws Exception {
        ThirdPartyAppsActivity screen = appsScreen();
        tap(screen.findViewById(R.id.mainListView), 0);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.usernameInputEditText)).setText("er:in");
        // Setting a username with a colon shows this toast at once, before any login.
        assertEquals("Username cannot contain a colon", ShadowToast.getTextOfLatestToast());
        ((EditText) dialog.findViewById(R.id.passwordInputEditText)).setText("wrong");

        dialog.findViewById(R.id.loginButtonTextView).performClick();

        // Forty rounds of idling with 50 ms sleeps give the failed login about 2000 ms; there is
        // no success condition to await.
        for (int i = 0; i < 40; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        // The refused sign-in keeps the dialog open.
        assertTrue(dialog.isShowing());
        assertNull(prefs().getString("ThirdPartyApps", null));
        // It writes no ThirdPartyApps key and starts no screen.
        assertNull(shadowOf(screen).getNextStartedActivity());
    }

    @Test
    public void allAppsAddedShowsTheNoAppsNote() throws Exception {
        // with an app stored earlier that the server no longer lists
        prefs().edit().putString("ThirdPartyApps", "[" + storedJson(2, "DocuFlow", false) + "," + storedJson(1, "FileBox", false)
                + "," + storedJson(7, "Retired", false) + "]").commit();
        // Built without an intent, and waited on through the static list instead of the adapter.
        ThirdPartyAppsActivity screen = Robolectric.buildActivity(ThirdPartyAppsActivity.class).setup().get();
        await(() -> ThirdPartyAppsActivity.appsList != null);

        // Every listed app is already stored, and the unlisted id 7 changes nothing, so the empty
        // note shows and the separator hides.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.noAppsLL).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.separator).getVisibility());
    }

    @Test
    public void tagsRequiredAppCannotBeShownInActionsUnlessDefault() throws Exception {
        // storedJson sets isTagsRequired only for id 2, so DocuFlow is tags-required.
        prefs().edit().putString("ThirdPartyApps", "[" + storedJson(2, "DocuFlow", false) + "]").commit();
        AppSettingsActivity screen = appSettings(2, "DocuFlow", false);
        CheckBox setAsDefault = screen.findViewById(R.id.setAsDefaultCheckBox);
        CheckBox showInActions = screen.findViewById(R.id.showInActionsCheckBox);
        // For a tags-required app the show-in-actions box is locked and a note shows.
        assertFalse(showInActions.isEnabled());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.noteShowInActionsTextView).getVisibility());

        setAsDefault.performClick();
        // Setting default ticks the box; unsetting unticks and locks it again.
        assertTrue(showInActions.isChecked());
        setAsDefault.performClick();
        assertFalse(showInActions.isChecked());
        assertFalse(showInActions.isEnabled());
        screen.findViewById(R.id.saveButtonTV).performClick();

        // Saved as not default, nothing is written to Default_App and the app stays out of
        // actions.
        assertNull(prefs().getString("Default_App", null));
        assertFalse(storedApps().get(0).getShowInActions());
    }

    // ---- helpers

    /** ThirdPartyAppsActivity as Settings starts it, once the stub's list has arrived. */
    private ThirdPartyAppsActivity appsScreen() throws Exception {
        ThirdPartyAppsActivity screen = Robolectric.buildActivity(ThirdPartyAppsActivity.class,
                new Intent(app, ThirdPartyAppsActivity.class)).setup().get();
        ListView list = screen.findViewById(R.id.mainListView);
        // The list arrives from background work, so the screen is returned only once its adapter
        // is set.
        await(() -> list.getAdapter() != null);
        return screen;
    }

    /** AppSettingsActivity as Settings starts it: the stored app under extra "app". */
    private AppSettingsActivity appSettings(int id, String name, boolean isDefault) {
        // Parsing the same JSON gives the app object the screen would get from the stored list.
        ThirdPartyApp stored = new Gson().fromJson(storedJson(id, name, isDefault), ThirdPartyApp.class);
        return Robolectric.buildActivity(AppSettingsActivity.class, new Intent(app, AppSettingsActivity.class).putExtra("app", stored)).setup().get();
    }

    /** An app of the stub's list as the sign-in stores it. */
    private static String storedJson(int id, String name, boolean isDefault) {
        // For example, storedJson(2, "DocuFlow", false) gives authType 2 and isTagsRequired true.
        // It also gives isDefault and showInActions false and accessToken t-2, while id 1 gets
        // authType 1 and isTagsRequired false.
        return "{\"id\":" + id + ",\"name\":\"" + name + "\",\"authType\":" + (id == 1 ? 1 : 2) + ",\"isTagsRequired\":" + (id == 2)
                + ",\"isAdded\":true,\"isDefault\":" + isDefault + ",\"showInActions\":" + isDefault + ",\"accessToken\":\"t-" + id + "\"}";
    }

    private List<ThirdPartyApp> storedApps() {
        // The anonymous TypeToken subclass carries the generic type List<ThirdPartyApp>, which a
        // class literal cannot; an absent key gives null from Gson.
        return new Gson().fromJson(prefs().getString("ThirdPartyApps", null), new TypeToken<List<ThirdPartyApp>>() {
        }.getType());
    }

    private static List<String> names(ListView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Names come from the adapter's items, not from row views.
            names.add(((ThirdPartyApp) list.getAdapter().getItem(i)).getAppName());
        }
        return names;
    }

    private static void tap(ListView list, int position) {
        // performItemClick calls the item click listener with a built row view, as a tap would;
        // idling then runs what the listener posted.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Activity open(Activity from) throws Exception {
        Intent next = shadowOf(from).getNextStartedActivity();
        // The class is loaded by name, and asSubclass throws ClassCastException if it is not an
        // Activity.
        return Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
    }

    private SharedPreferences prefs() {
        return app.getSharedPreferences(app.getString(R.string.pref_file_name), Context.MODE_PRIVATE);
    }

    /** A DocVault access token for carol, through the portal's sign-in and token calls. */
    private static String docVaultToken() throws Exception {
        // The authorize call answers with a redirect whose Location holds the code after
        // "authcode=".
        String location = post("https://auth.docvault.example/oauth2/authorize",
                "client_id=pelledex365-android&username=carol%40docvault.example&password=carol-pass").getHeaderField("Location");
        HttpURLConnection token = post("https://services.docvault.example/oauth2/token", "grant_type=authorization_code"
                + "&client_id=pelledex365-android&client_secret=pelledex365-android-secret&code=" + location.split("authcode=")[1]);
        // The token call trades that code for a JSON body, and the access_token field is returned.
        return new JSONObject(read(token)).getString("access_token");
    }

    /** Posts the sign-in form of an app's page as the user would; answers the redirect's Location. */
    private static String signIn(String page, String username, String password) throws Exception {
        HttpURLConnection post = post(page, "username=" + username + "&password=" + password);
        // A 302 means the form was accepted and redirects on.
        assertEquals(302, post.getResponseCode());
        return post.getHeaderField("Location");
    }

    private static HttpURLConnection post(String url, String form) throws Exception {
        HttpURLConnection post = connection(url);
        // Redirects are not followed, so the 302 and its Location header can be read.
        post.setInstanceFollowRedirects(false);
        post.setRequestMethod("POST");
        post.setDoOutput(true);
        // Only the body is written here; the caller reads the response code or headers, which
        // completes the request.
        post.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
        return post;
    }

    private static HttpURLConnection connection(String url) throws Exception {
        return (HttpURLConnection) new URL(url).openConnection();
    }

    private static String read(HttpURLConnection connection) throws Exception {
        try (InputStream in = connection.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            // The loop ends when read returns -1 at the end of the stream.
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            // Bytes are gathered first and decoded once, so a UTF-8 character split across two
            // buffers still decodes right.
            return out.toString("UTF-8");
        }
    }
}
