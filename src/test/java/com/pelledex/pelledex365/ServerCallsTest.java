/*
 * Drives the app's screens and network helpers under Robolectric against the local servers that
 * StubServices starts, then checks what reached those servers or came back. Each test starts from
 * up() and an empty captured-page list, acts through activities or static calls, then polls with
 * await or awaitKept, because answers arrive later on the main looper or on the server side.
 * Counts read from kept() before an action serve as baselines, so entries left on the server by
 * earlier tests do not shift the index checks. Helpers write captured pages as JPEG files, upload
 * blobs, and post the sign-in form directly over HTTP.
 */
package com.pelledex.pelledex365;

import static com.pelledex.pelledex365.StubServices.await;
import static com.pelledex.pelledex365.StubServices.kept;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.webkit.WebView;

import com.pelledex.pelledex365.callBacks.GetIndexesListener;
import com.pelledex.pelledex365.e365emun.ColourFormat;
import com.pelledex.pelledex365.entity.E365Image;
import com.pelledex.pelledex365.entity.Index;
import com.pelledex.pelledex365.utils.BitmapUtils;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/**
 * The app's server calls against the stub server and Azurite (StubServices): status messages,
 * telemetry, the DocVault sign-in chain, blob uploads, PDF creation, then refusals.
 */
@RunWith(RobolectricTestRunner.class)
public class ServerCallsTest {

    /**
     * Key under which the stub server files statuses and telemetry. Tests store it in the app's
     * preferences first, so the app sends under it.
     */
    private static final String EMAIL = "anna@contoso.example";
    private Application app;

    @Before
    public void setUp() throws Exception {
        // Calling this before every test is harmless: a server whose port already answers is left
        // alone.
        StubServices.up();
        app = RuntimeEnvironment.getApplication();
        // The captured-page list is static, so pages added by one test would otherwise carry into
        // the next and change the status or page count the app produces.
        BitmapUtils.captureOriginalImagePathsList.clear();
    }

    @Test
    public void pausedScreenSendsStatusMessageForStoredEmail() throws Exception {
        // commit writes synchronously, so the email is in place before the screen is built below.
        prefs().edit().putString(app.getString(R.string.email_address), EMAIL).commit();
        ActivityController<GettingStartedActivity> screen = Robolectric.buildActivity(GettingStartedActivity.class).setup();
        // Baseline length, because the server keeps entries across tests; the checks index from
        // here rather than from zero.
        int before = kept("statuses", EMAIL).length();

        screen.pause();
        // With no captured pages the ready message is expected. For example, if before is 4, the
        // wait is for length 5 and the new entry is read at index 4.
        awaitKept("statuses", EMAIL, before + 1);
        assertEquals(app.getString(R.string.Ready_To_Capture), kept("statuses", EMAIL).getString(before));

        // One captured page should switch the expected status to the one for work in progress.
        BitmapUtils.captureOriginalImagePathsList.add(page());
        screen.resume().pause();
        awaitKept("statuses", EMAIL, before + 2);
        assertEquals(app.getString(R.string.Getting_Things_Done), kept("statuses", EMAIL).getString(before + 1));

        // the user leaves the app: the launcher's task is on top
        ActivityManager.RunningTaskInfo launcher = new ActivityManager.RunningTaskInfo();
        launcher.topActivity = new ComponentName("com.android.launcher", "Launcher");
        // setTasks replaces the task list the shadowed ActivityManager reports, so the app's
        // running-task query sees another package on top.
        shadowOf(app.getSystemService(ActivityManager.class)).setTasks(Collections.singletonList(launcher));
        screen.resume().pause();
        awaitKept("statuses", EMAIL, before + 3);
        assertEquals(app.getString(R.string.Open_Your_Addin), kept("statuses", EMAIL).getString(before + 2));
    }

    @Test
    public void pageCropAndDeleteLogTelemetryUnderTheStoredEmail() throws Exception {
        prefs().edit().putString(app.getString(R.string.email_address), EMAIL).commit();
        // page() uses one JPEG path for all three image paths, so the crop screen gets the same
        // file for each extra.
        E365Image page = page();
        BitmapUtils.captureOriginalImagePathsList.add(page);
        int before = kept("telemetry", EMAIL).length();
        // The extras name the image paths the crop screen works on; pagenumber is passed as a
        // string, not an int.
        PreviewActivity crop = Robolectric.buildActivity(PreviewActivity.class, new Intent(app, PreviewActivity.class)
                .putExtra("imagepath", page.getOriginalimagePath()).putExtra("finalimagepath", page.getFinalImagePath())
                .putExtra("applyfilterimagepath", page.getmApplyFilterImagePath()).putExtra("pagenumber", "0")).setup().get();
        crop.findViewById(R.id.scanButton).performClick();
        awaitKept("telemetry", EMAIL, before + 1);
        assertEquals("MOBILE_APP_ANDROID_PAGE_CROPPED", kept("telemetry", EMAIL).getJSONObject(before).getString("key"));
        // Move the baseline past the crop entry so the delete entry is read at the next index.
        before++;

        // Position 0 is the page added above, the only entry in the captured list.
        RetakeActivity retake = Robolectric.buildActivity(RetakeActivity.class,
                new Intent(app, RetakeActivity.class).putExtra("Position", 0)).setup().get();

        retake.findViewById(R.id.deleteImageView).performClick();

        awaitKept("telemetry", EMAIL, before + 1);
        JSONObject log = kept("telemetry", EMAIL).getJSONObject(before);
        assertEquals("MOBILE_APP_ANDROID_PAGE_DELETED", log.getString("key"));
        // The email must also appear inside the log's value object, not only as the key it is
        // filed under.
        assertEquals(EMAIL, log.getJSONObject("value").getString("email"));
    }

    @Test
    public void docVaultSignInStoresServiceTokensAndUser() throws Exception {
        PelledexAddAccount addAccount = Robolectric.buildActivity(PelledexAddAccount.class).setup().get();
        addAccount.findViewById(R.id.connectbtn).performClick();
        // The connect button is expected to start the web view screen; that intent is replayed
        // into a real WebViewActivity.
        Intent connect = shadowOf(addAccount).getNextStartedActivity();
        WebViewActivity webViewActivity = Robolectric.buildActivity(WebViewActivity.class, connect).setup().get();
        final WebView webView = webViewActivity.findViewById(R.id.pelledexWebView);
        // The web view's first load happens asynchronously, so poll until the shadow records a
        // URL.
        await(() -> shadowOf(webView).getLastLoadedUrl() != null);

        // the user signs in on the page the web view shows; the server redirects with the code
        String signInUrl = shadowOf(webView).getLastLoadedUrl();
        // The page is fetched and posted with plain HttpURLConnection because the shadowed WebView
        // renders nothing. signIn returns the redirect target without following it.
        String page = new String(read(connection(signInUrl)), StandardCharsets.UTF_8);
        String location = signIn(signInUrl, page, "carol@docvault.example", "carol-pass");
        assertTrue(location, location.contains("authcode="));
        // Handing the redirect to the app's own WebViewClient is what starts the token exchange
        // checked below.
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, location);

        // Waiting for the next screen before reading preferences means the stored values are read
        // only after the exchange has finished.
        await(() -> shadowOf(webViewActivity).peekNextStartedActivity() != null);
        assertEquals(SettingsActivity.class.getName(), shadowOf(webViewActivity).getNextStartedActivity().getComponent().getClassName());
        SharedPreferences prefs = prefs();
        assertEquals("https://auth.docvault.example", prefs.getString(app.getString(R.string.auth_url), ""));
        assertEquals("https://services.docvault.example", prefs.getString(app.getString(R.string.connectedPelledexUrl), ""));
        // The token is issued by the server rather than fixed in the test, so only its presence is
        // asserted.
        assertFalse(prefs.getString(app.getString(R.string.accesstoken), "").isEmpty());
        assertEquals("carol@docvault.example", prefs.getString(app.getString(R.string.pelledex_username), ""));
        assertEquals("dv-1001", prefs.getString(app.getString(R.string.pelledex_userid), ""));
    }

    @Test
    public void blobUploadIsReadableFromAzurite() throws Exception {
        byte[] bytes = "page bytes for the add-in".getBytes(StandardCharsets.UTF_8);
        String name = upload(bytes, ".jpg");
        // The blob is read back by plain GET from the tempdocs container of the emulator's
        // development account and compared byte for byte.
        assertArrayEquals(bytes, read(connection("http://127.0.0.1:10000/devstoreaccount1/tempdocs/" + name)));
    }

    @Test
    public void pdfServiceMakesOnePagePerTiffBlob() throws Exception {
        List<String> blobNames = new ArrayList<>();
        // Each round uploads one grey 40x60 TIFF and adds one captured page, so indexes 0 to 2
        // exist in both the blob names and the captured list.
        for (int i = 0; i < 3; i++) {
            BufferedImage image = new BufferedImage(40, 60, BufferedImage.TYPE_BYTE_GRAY);
            ByteArrayOutputStream tiff = new ByteArrayOutputStream();
            ImageIO.write(image, "tiff", tiff);
            blobNames.add(upload(tiff.toByteArray(), ".tiff"));
            BitmapUtils.captureOriginalImagePathsList.add(page());
        }
        // create() only runs onCreate; the screen is not started or shown, and createPDFs is
        // called directly.
        PreviewViewPager preview = Robolectric.buildActivity(PreviewViewPager.class).create().get();
        // A one-element array lets the lambda set the flag, because lambdas capture only
        // effectively final locals.
        final boolean[] created = {false};

        // One group holding pages 0, 1 and 2, so one PDF with three pages is expected. The
        // callback marks when creation is done.
        preview.createPDFs(Collections.singletonList(Arrays.asList(0, 1, 2)), blobNames, () -> created[0] = true);

        await(() -> created[0]);
        // The first group's PDF is expected under this name in the app's files directory, with
        // index 0 in the name.
        try (PDDocument pdf = Loader.loadPDF(new File(app.getFilesDir(), "Pelledex365/E365Capture0.pdf"))) {
            assertEquals(3, pdf.getNumberOfPages());
        }
    }

    @Test
    public void refusedTokenReachesOnErrorRecieve() throws Exception {
        final String[] answer = {null};
        String url = "https://services.docvault.example" + app.getString(R.string.getIndexCollectionData);
        // The server never issued this token, so the request should be refused. The listener must
        // take the error path, not the empty-list one.
        VolleyCalls.getIndexCollectionData(app, "a-token-never-issued", "lib-invoices", app.getString(R.string.apiKey), url,
                new GetIndexesListener() {
                    @Override
                    public void onIndexesReceive(List<Index> indexArray) {
                        answer[0] = "indexes";
                    }

                    @Override
                    public void onEmptyIndexListRecieve() {
                        answer[0] = "empty";
                    }

                    @Override
                    public void onErrorRecieve() {
                        answer[0] = "error";
                    }
                });
        await(() -> answer[0] != null);
        assertEquals("error", answer[0]);
    }

    @Test
    public void refusedAppAuthCodeReachesOnErrorResponse() throws Exception {
        // appsList is static. Resetting it to null lets the wait below tell when this screen's
        // request has filled it.
        ThirdPartyAppsActivity.appsList = null;
        Robolectric.buildActivity(ThirdPartyAppsActivity.class).setup();
        await(() -> ThirdPartyAppsActivity.appsList != null);
        // The stub data provides two apps.
        assertEquals(2, ThirdPartyAppsActivity.appsList.size());
        Intent intent = new Intent(app, ThirdPartyAppWebViewActivity.class).putExtra("AppLoginURL", "https://apps.pelledex365.example/apps/signin/2")
                .putExtra("appId", 2).putExtra("mobileKey", app.getString(R.string.mobileKey));
        ThirdPartyAppWebViewActivity screen = Robolectric.buildActivity(ThirdPartyAppWebViewActivity.class, intent).setup().get();
        WebView webView = screen.findViewById(R.id.appWebView);

        // A success URL carrying an auth code the server never issued; the client is expected to
        // exchange it and be refused.
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "https://apps.pelledex365.example/apps/loginsuccess?authCode=never-issued");

        await(() -> ShadowLog.getLogsForTag("ErrorAccessToken").size() > 0);
        // The refusal is visible only as a log entry under this tag, and no next screen may be
        // started.
        assertEquals("Unknown authorization code", ShadowLog.getLogsForTag("ErrorAccessToken").get(0).msg);
        assertNull(shadowOf(screen).getNextStartedActivity());
    }

    // ---- helpers

    private void awaitKept(String kind, String key, int size) throws Exception {
        // The wait uses >= rather than ==, so extra entries arriving meanwhile still end it.
        await(() -> kept(kind, key).length() >= size);
    }

    private SharedPreferences prefs() {
        // This is the same preference file the app uses, found by its resource name, so values
        // written here are what the screens read.
        return app.getSharedPreferences(app.getString(R.string.pref_file_name), Context.MODE_PRIVATE);
    }

    /** A captured page: a small JPEG in the app's files. */
    private E365Image page() throws Exception {
        // A random name keeps pages from different tests from overwriting each other.
        File file = new File(app.getFilesDir(), UUID.randomUUID() + ".jpg");
        Bitmap bitmap = Bitmap.createBitmap(30, 40, Bitmap.Config.ARGB_8888);
        // A new ARGB bitmap starts transparent; filling it white gives the JPEG a plain page.
        bitmap.eraseColor(Color.WHITE);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // One file path serves as the original, final and filtered image.
        return new E365Image(file.getPath(), file.getPath(), file.getPath(), 0, ColourFormat.COLOUR, true);
    }

    /** Uploads through BlobUploadAsyncTask as the send dialog does; answers the blob name. */
    private String upload(byte[] bytes, String extension) throws Exception {
        final String[] uploaded = {null};
        // The name is a fixed prefix, the 32 hex digits of a UUID without dashes, then the
        // extension. The blob name returned is whatever the task reports to its callback.
        new BlobUploadAsyncTask(bytes, name -> uploaded[0] = name).execute("Android365" + UUID.randomUUID().toString().replace("-", "") + extension);
        await(() -> uploaded[0] != null);
        return uploaded[0];
    }

    /** Fills in and posts the sign-in form of the page; answers the redirect's Location. */
    private static String signIn(String pageUrl, String page, String username, String password) throws Exception {
        // These regexes pull the form's action and the hidden client_id from the page HTML. If
        // either is missing, the assertion fails and prints the page.
        Matcher action = Pattern.compile("<form method=\"post\" action=\"([^\"]+)\"").matcher(page);
        Matcher clientId = Pattern.compile("name=\"client_id\" value=\"([^\"]+)\"").matcher(page);
        assertTrue(page, action.find() && clientId.find());
        // Resolving the action against the page URL also handles a relative action path.
        HttpURLConnection post = connection(new URL(new URL(pageUrl), action.group(1)).toString());
        // Redirects are not followed, so the 302 and its Location header, which carries the code,
        // stay readable.
        post.setInstanceFollowRedirects(false);
        post.setRequestMethod("POST");
        post.setDoOutput(true);
        // Form-encoded body: username and password are URL-encoded, and client_id is sent exactly
        // as found in the page.
        post.getOutputStream().write(("client_id=" + clientId.group(1) + "&username=" + URLEncoder.encode(username, "UTF-8")
                + "&password=" + URLEncoder.encode(password, "UTF-8")).getBytes(StandardCharsets.UTF_8));
        assertEquals(302, post.getResponseCode());
        return post.getHeaderField("Location");
    }

    private static HttpURLConnection connection(String url) throws Exception {
        return (HttpURLConnection) new URL(url).openConnection();
    }

    private static byte[] read(HttpURLConnection connection) throws Exception {
        try (InputStream in = connection.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            // The loop ends when read returns -1 at end of stream; with an 8192-byte buffer, read
            // never returns 0 otherwise.
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        }
    }
}
