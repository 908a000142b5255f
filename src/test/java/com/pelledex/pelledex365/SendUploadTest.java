/*
 * Taps the send dialog's upload rows end to end and checks the documents the stub server kept: the
 * DocVault workspace and library rows, and the third-party app rows, for both positions of the
 * PDF/Image toggle and for colour and black-and-white pages. pager() fills the static page list,
 * filters it when asked and builds the preview screen, and send() opens its dialog. Accounts are
 * connected through the real sign-in screens: signIn() posts the form the web view would submit,
 * then hands back the redirect. assertDocument() decodes each kept record and checks its kind
 * against kind(). The static page list, PreviewViewPager.filterMode and
 * ThirdPartyAppsActivity.appsList are shared across calls, so the helpers reset them before use.
 */
package com.pelledex.pelledex365;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static com.pelledex.pelledex365.StubServices.await;
import static com.pelledex.pelledex365.StubServices.kept;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.pelledex.pelledex365.e365emun.ColourFormat;
import com.pelledex.pelledex365.entity.E365Image;
import com.pelledex.pelledex365.entity.ThirdPartyApp;
import com.pelledex.pelledex365.utils.BitmapUtils;
import com.pelledex.pelledex365.utils.OpencvUtil;

import java.io.ByteArrayInputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import javax.imageio.ImageIO;

import org.apache.pdfbox.Loader;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/**
 * The send dialog's DocVault and third-party rows, end to end against the stub server and Azurite,
 * for PDF and Image, and for black-and-white pages (TIFF, processing service) and colour ones.
 */
@RunWith(RobolectricTestRunner.class)
public class SendUploadTest {

    /**
     * Must match the username that signIn posts (URL-encoded there); the workspace and library
     * records are read back under this name.
     */
    static final String USER = "carol@docvault.example";
    /**
     * Robolectric's application for the current test, set in setUp.
     */
    Application app;

    @Before
    public void setUp() throws Exception {
        // Called before any screen is built, as in SendDialogTest.
        StubServices.up();
        app = RuntimeEnvironment.getApplication();
        new OpencvUtil();
        // AsyncTask work runs on the calling thread, so the PDF and TIFF work has finished when a
        // click returns; the uploads themselves are still awaited.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // commit() writes synchronously, so the preview screen sees the flag when it is created.
        prefs().edit().putBoolean("firstrunPreview", false).commit();
        // The list is static; a fresh one keeps pages from an earlier test out of this one.
        BitmapUtils.captureOriginalImagePathsList = new ArrayList<>();
    }

    // the DocVault row, then the sign-in's way back
    @Test
    public void withoutTokenTheRowSignsInAndTheWorkspaceUploadStartsOnReturn() throws Exception {
        // With no token stored, the DocVault row opens sign-in instead of uploading.
        PreviewViewPager pager = pager(false);
        send(pager, true).findViewById(R.id.uploadPelledexLinearLayout).performClick();
        Intent login = shadowOf(pager).getNextStartedActivity();
        assertEquals(PelledexLoginActivity.class.getName(), login.getComponent().getClassName());
        // Image was picked on the toggle, so the login intent carries DocType Image.
        assertEquals("Image", login.getStringExtra("DocType"));

        // Each screen in the chain is built from the intent the previous one started, as the
        // system would build it.
        PelledexLoginActivity loginScreen = Robolectric.buildActivity(PelledexLoginActivity.class, login).setup().get();
        loginScreen.findViewById(R.id.pelledexLoginTextView).performClick();
        PelledexAddAccount addAccount = Robolectric.buildActivity(PelledexAddAccount.class,
                shadowOf(loginScreen).getNextStartedActivity()).setup().get();
        addAccount.findViewById(R.id.connectbtn).performClick();
        // signIn returns whatever the web view screen starts after the token arrives; here that is
        // the preview screen.
        Intent back = signIn(shadowOf(addAccount).getNextStartedActivity());
        assertEquals(PreviewViewPager.class.getName(), back.getComponent().getClassName());
        // The flag that makes the new preview screen start the upload as soon as it is created.
        assertEquals("Yes", back.getStringExtra("uploadToPelledexStart"));

        int before = kept("workspace", USER).length();
        // The static page list still holds the two pages, so the new screen uploads them without
        // any tap.
        Robolectric.buildActivity(PreviewViewPager.class, back).setup();
        // Image: one JPEG a page
        await(() -> kept("workspace", USER).length() >= before + 2);
        for (int i = 0; i < 2; i++) {
            assertDocument(kept("workspace", USER).getJSONObject(before + i), "jpeg");
        }
    }

    // the workspace row, both toggle positions, colour and black-and-white pages
    @Test
    public void withTokenTheWorkspaceRowUploadsTheDocument() throws Exception {
        // Connected once; the stored token serves every send in the loops below.
        connectDocVault();
        for (boolean bnw : new boolean[] {false, true}) {
            PreviewViewPager pager = pager(bnw);
            // Counted per pager, so the check after the inner loop sees only PDFs made for this
            // page set.
            int pdfsBefore = kept("pdfs", null).length();
            for (boolean image : new boolean[] {false, true}) {
                int before = kept("workspace", USER).length();
                send(pager, image).findViewById(R.id.uploadPelledexLinearLayout).performClick();
                // The workspace option, offered in the dialog opened by the DocVault row.
                ShadowDialog.getLatestDialog().findViewById(R.id.sendToWorkspaceTV).performClick();
                // A PDF is one document; Image gives one per page, and pager() always makes two
                // pages.
                int documents = image ? 2 : 1;
                await(() -> kept("workspace", USER).length() >= before + documents);
                // the server keeps a document before it answers: the next send waits for the app's done
                SendDialogTest.awaitDone(ShadowDialog.getLatestDialog());
                for (int i = 0; i < documents; i++) {
                    // For example, image with black-and-white pages must give two tiff documents,
                    // while PDF mode gives one pdf of both pages.
                    assertDocument(kept("workspace", USER).getJSONObject(before + i), kind(image, bnw));
                }
            }
            // black and white: the PDF came from the processing service
            assertEquals(bnw, kept("pdfs", null).length() > pdfsBefore);
        }
    }

    // the library row
    @Test
    public void theLibraryRowNeedsTagsThenUploadsToTheLibrary() throws Exception {
        connectDocVault();
        PreviewViewPager pager = pager(false);
        // Pages without tags, so the library option must refuse.
        send(pager, false).findViewById(R.id.uploadPelledexLinearLayout).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.sendDirectlyToPelledexTV).performClick();
        assertEquals("Cannot upload to an Pelledex library without tags.", ShadowToast.getTextOfLatestToast());
        // Besides the toast, a dialog titled Cannot upload is shown.
        assertEquals("Cannot upload", text(ShadowDialog.getLatestDialog(), R.id.textView6));

        for (boolean bnw : new boolean[] {false, true}) {
            // pager() replaces the page list, so tags and uploadJson are set on the new pages
            // after it is built.
            pager = pager(bnw);
            for (E365Image page : BitmapUtils.captureOriginalImagePathsList) {
                page.setTags("Invoice");
                // The libraryId set on the pages must reach the server unchanged in each upload's
                // uploadJson.
                page.setUploadJson(new JSONObject().put("libraryId", "lib-invoices"));
            }
            for (boolean image : new boolean[] {false, true}) {
                int before = kept("libraryUploads", USER).length();
                send(pager, image).findViewById(R.id.uploadPelledexLinearLayout).performClick();
                ShadowDialog.getLatestDialog().findViewById(R.id.sendDirectlyToPelledexTV).performClick();
                int documents = image ? 2 : 1;
                // Library uploads are kept per user, like the workspace.
                await(() -> kept("libraryUploads", USER).length() >= before + documents);
                // The next send starts only after this progress dialog reaches Done.
                SendDialogTest.awaitDone(ShadowDialog.getLatestDialog());
                for (int i = 0; i < documents; i++) {
                    JSONObject upload = kept("libraryUploads", USER).getJSONObject(before + i);
                    assertEquals("lib-invoices", upload.getJSONObject("uploadJson").getString("libraryId"));
                    assertDocument(upload, kind(image, bnw));
                }
            }
        }
    }

    // rows for the apps shown in actions; FileBox as a plain and as the default app, DocuFlow needs tags
    @Test
    public void thirdPartyRowsUploadToTheirApp() throws Exception {
        // The DocuFlow token is fetched first; webAppToken reads the app list stored by that
        // sign-in and takes stored[0].
        String docuFlowToken = webAppToken();
        String fileBoxToken = appToken();
        PreviewViewPager pager = pager(false);
        // storeApps overwrites the stored list with the three apps and the tokens obtained above.
        storeApps(fileBoxToken, docuFlowToken, false);
        LinearLayout actions = (LinearLayout) send(pager, false).findViewById(R.id.actionsParentLayout);
        int rows = actions.getChildCount();
        // Rows are counted from the end: the last row is DocuFlow, and FileBox is two rows before
        // it, with DocuFlow's separator in between.
        assertEquals("FileBox", appName(actions.getChildAt(rows - 3)));
        assertEquals("DocuFlow", appName(actions.getChildAt(rows - 1)));
        // the four built-in rows, then a separator and a row for each app shown in actions
        assertEquals(4 + 2 * 2, rows);

        // Eight FileBox sends in all: each page colouring, each toggle position, and FileBox both
        // as default and not.
        for (boolean bnw : new boolean[] {false, true}) {
            pager = pager(bnw);
            for (boolean image : new boolean[] {false, true}) {
                int documents = image ? 2 : 1;
                for (boolean isDefault : new boolean[] {true, false}) {
                    // Rewritten before each send, so the dialog builds its rows from the default
                    // setting under test.
                    storeApps(fileBoxToken, docuFlowToken, isDefault);
                    actions = (LinearLayout) send(pager, image).findViewById(R.id.actionsParentLayout);
                    // Third-party uploads are kept per app id; "1" is FileBox, "2" is DocuFlow, as
                    // storeApps numbers them.
                    int before = kept("thirdPartyUploads", "1").length();
                    actions.getChildAt(actions.getChildCount() - 3).performClick();
                    await(() -> kept("thirdPartyUploads", "1").length() >= before + documents);
                    SendDialogTest.awaitDone(ShadowDialog.getLatestDialog());
                    for (int i = 0; i < documents; i++) {
                        JSONObject upload = kept("thirdPartyUploads", "1").getJSONObject(before + i);
                        // The FileBox token was issued to erin in appToken, and the server names
                        // that user on each upload.
                        assertEquals("erin", upload.getString("user"));
                        // FileBox sends an empty tags array, whichever way its default flag is
                        // set.
                        assertEquals(0, upload.getJSONObject("uploadJson").getJSONArray("tags").length());
                        assertDocument(upload, kind(image, bnw));
                    }
                }

                // DocuFlow: untagged pages are not sent, tagged ones are, with their tags
                int before = kept("thirdPartyUploads", "2").length();
                // Taken from the last dialog built in the loop above, where FileBox was not the
                // default.
                View docuFlowRow = actions.getChildAt(actions.getChildCount() - 1);
                docuFlowRow.performClick();
                assertEquals("Need tags to upoad to this app", ShadowToast.getTextOfLatestToast());
                // Gives any upload that was wrongly started time to reach the server before the
                // count is compared.
                idle();
                assertEquals(before, kept("thirdPartyUploads", "2").length());
                for (E365Image page : BitmapUtils.captureOriginalImagePathsList) {
                    // Dot-separated tags; the server receives them split at the dot, as
                    // ["Invoice","Paid"].
                    page.setTags("Invoice.Paid");
                }
                docuFlowRow.performClick();
                await(() -> kept("thirdPartyUploads", "2").length() >= before + documents);
                SendDialogTest.awaitDone(ShadowDialog.getLatestDialog());
                for (int i = 0; i < documents; i++) {
                    JSONObject upload = kept("thirdPartyUploads", "2").getJSONObject(before + i);
                    assertEquals("[\"Invoice\",\"Paid\"]", upload.getJSONObject("uploadJson").getJSONArray("tags").toString());
                    assertDocument(upload, kind(image, bnw));
                }
                for (E365Image page : BitmapUtils.captureOriginalImagePathsList) {
                    // Cleared so the next toggle position starts untagged; the page list is only
                    // rebuilt for the next colouring.
                    page.setTags(null);
                }
            }
        }
    }

    // Rules: the upload needs a network and, when started on return from sign-in, a token
    @Test
    public void withoutNetworkOrTokenNothingIsSent() throws Exception {
        PreviewViewPager pager = pager(false);
        // Started on return from sign-in but with no token stored, so the upload stops with
        // Authorization failed.
        Robolectric.buildActivity(PreviewViewPager.class, new Intent(app, PreviewViewPager.class).putExtra("uploadToPelledexStart", "Yes")).setup();
        assertEquals("Authorization failed.", ShadowToast.getTextOfLatestToast());

        // A null active network makes the app see no connection.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        send(pager, false).findViewById(R.id.uploadPelledexLinearLayout).performClick();
        assertEquals("No internet connection", text(ShadowDialog.getLatestDialog(), R.id.textView11));
        // Neither sign-in nor an upload screen may be started without a network.
        assertNull(shadowOf(pager).getNextStartedActivity());
    }

    // ---- helpers

    static String text(Dialog dialog, int id) {
        // The view must be a TextView, or the cast fails the test.
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /** FileBox and DocuFlow (the default, as its tags require) in actions, a third app not. */
    void storeApps(String fileBoxToken, String docuFlowToken, boolean fileBoxDefault) {
        // The id given here is the key the server uses for this app's uploads, as
        // thirdPartyUploads is read with "1".
        ThirdPartyApp fileBox = new ThirdPartyApp(1, "FileBox", "", false, "", 1);
        fileBox.setAccessToken(fileBoxToken);
        ThirdPartyApp docuFlow = new ThirdPartyApp(2, "DocuFlow", "", true, "Invoice.Paid", 2);
        docuFlow.setAccessToken(docuFlowToken);
        ThirdPartyApp hidden = new ThirdPartyApp(3, "Hidden", "", false, "", 1);
        // All three count as added, so only the show-in-actions flag keeps Hidden out of the
        // dialog.
        for (ThirdPartyApp app : Arrays.asList(fileBox, docuFlow, hidden)) {
            app.setAdded(true);
            // DocuFlow is always the default; FileBox is the default only when fileBoxDefault is
            // true.
            app.setIsDefault(app == docuFlow || app == fileBox && fileBoxDefault);
            app.setShowInActions(app != hidden);
        }
        // Written as a Gson JSON array under ThirdPartyApps, the key webAppToken also reads,
        // replacing whatever list was stored before.
        prefs().edit().putString("ThirdPartyApps", new Gson().toJson(Arrays.asList(fileBox, docuFlow, hidden))).commit();
    }

    static String appName(View row) {
        // Each app's row shows its name in this TextView.
        return ((TextView) row.findViewById(R.id.uploadThirdPartyAppTextView)).getText().toString();
    }

    SharedPreferences prefs() {
        // Read again on every call; commit() in the callers makes the values visible at once.
        return app.getSharedPreferences(app.getString(R.string.pref_file_name), Context.MODE_PRIVATE);
    }

    /** Two pages as the crop screen leaves them, in the pager; black and white set with the filter button. */
    PreviewViewPager pager(boolean bnw) {
        // Replaced, not cleared, so a page list the previous screen still holds is not changed
        // under it.
        BitmapUtils.captureOriginalImagePathsList = new ArrayList<>();
        for (int n = 0; n < 2; n++) {
            BitmapUtils.captureOriginalImagePathsList.add(new E365Image(PageImageTest.pageImage(app, "original" + n + ".jpg"),
                    PageImageTest.pageImage(app, "final" + n + ".jpg"), PageImageTest.pageImage(app, "filter" + n + ".jpg"), 0,
                    ColourFormat.COLOUR, true));
        }
        PreviewViewPager pager = Robolectric.buildActivity(PreviewViewPager.class).setup().get();
        // Only 100 ms here, against a full second in SendDialogTest's idle.
        idle();
        for (int i = 0; bnw && i < 2; i++) {
            pager.findViewById(R.id.applyFilterButtonImageView).performClick();
            idle();
        }
        // filterMode is static; after two taps it is 0 (black and white), and with no taps it is
        // 1.
        assertEquals(bnw ? 0 : 1, PreviewViewPager.filterMode);
        return pager;
    }

    /** The send button's dialog, with Image picked on its toggle if asked. */
    static Dialog send(PreviewViewPager pager, boolean image) {
        // Each call opens a new dialog, so a loop gets a fresh dialog for every send.
        pager.findViewById(R.id.sendButton).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (image) {
            // Not tapped for PDF: the dialog opens with PDF already selected.
            dialog.findViewById(R.id.imageTextView).performClick();
        }
        return dialog;
    }

    /** DocVault connected from its add-account screen, as the settings do. */
    void connectDocVault() throws Exception {
        PelledexAddAccount addAccount = Robolectric.buildActivity(PelledexAddAccount.class).setup().get();
        // The connect button starts the DocVault web view screen, which signIn drives.
        addAccount.findViewById(R.id.connectbtn).performClick();
        signIn(shadowOf(addAccount).getNextStartedActivity());
        // The screen signIn returns is not used here; the stored token is what shows the
        // connection worked.
        assertFalse(prefs().getString(app.getString(R.string.accesstoken), "").isEmpty());
    }

    /** The user signs in on the page the app's DocVault web view shows; answers the screen opened next. */
    static Intent signIn(Intent connect) throws Exception {
        WebViewActivity screen = Robolectric.buildActivity(WebViewActivity.class, connect).setup().get();
        // final so the await lambdas can read it.
        final WebView webView = screen.findViewById(R.id.pelledexWebView);
        // The screen loads the sign-in page asynchronously; its URL is where the form is posted.
        await(() -> shadowOf(webView).getLastLoadedUrl() != null);
        // Posts the user's credentials to the loaded page and gets back the redirect the page
        // would follow.
        String location = post(shadowOf(webView).getLastLoadedUrl(), "client_id=pelledex365-android&username=carol%40docvault.example&password=carol-pass");
        // Hands the redirect to the screen's own WebViewClient, as if the page had navigated
        // there.
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, location);
        // The client stores the token and then starts the next screen; peek waits without taking
        // the intent, which is returned below.
        await(() -> shadowOf(screen).peekNextStartedActivity() != null);
        return shadowOf(screen).getNextStartedActivity();
    }

    /** DocuFlow connected on its sign-in page in the app's web view; answers the access token stored for it. */
    String webAppToken() throws Exception {
        // Cleared and reloaded so the wait below sees this test's fetch, not a list left from an
        // earlier test.
        ThirdPartyAppsActivity.appsList = null;
        Robolectric.buildActivity(ThirdPartyAppsActivity.class).setup();
        await(() -> ThirdPartyAppsActivity.appsList != null);
        String signInPage = app.getString(R.string.thirdPartyAppsBaseURL) + "/apps/signin/2";
        ThirdPartyAppWebViewActivity screen = Robolectric.buildActivity(ThirdPartyAppWebViewActivity.class, new Intent(app, ThirdPartyAppWebViewActivity.class)
                .putExtra("AppLoginURL", signInPage).putExtra("appId", 2).putExtra("mobileKey", app.getString(R.string.mobileKey))).setup().get();
        WebView webView = screen.findViewById(R.id.appWebView);
        // Posts finn's credentials to DocuFlow's sign-in page and hands the redirect to the web
        // view client, which stores the app with its token.
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, post(signInPage, "username=finn&password=finn-pass"));
        await(() -> prefs().getString("ThirdPartyApps", null) != null);
        // The first stored app is taken to be DocuFlow, the only app connected at this point.
        ThirdPartyApp[] stored = new Gson().fromJson(prefs().getString("ThirdPartyApps", null), ThirdPartyApp[].class);
        assertNotNull(stored[0].getAccessToken());
        return stored[0].getAccessToken();
    }

    /** Posts the sign-in form as the page does; answers where the server redirects. */
    static String post(String url, String form) throws Exception {
        HttpURLConnection post = (HttpURLConnection) new URL(url).openConnection();
        // Redirects are not followed, so the Location header is the server's redirect target.
        post.setInstanceFollowRedirects(false);
        post.setDoOutput(true);
        post.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
        // Reading a header sends the request; the result is null if the server does not redirect.
        return post.getHeaderField("Location");
    }

    /** FileBox's access token for erin, through the app's username and password sign-in. */
    String appToken() throws Exception {
        // A one-element array, because the anonymous listener below cannot assign a local
        // variable.
        final String[] token = {null};
        // The URL ends in the app id 1, FileBox's id in storeApps.
        VolleyCalls.appBasicAuthentication(app, app.getString(R.string.thirdPartyAppsBaseURL) + app.getString(R.string.getAppLoginURLUrl) + 1,
                app.getString(R.string.mobileKey), "erin", "erin-pass", new GetAppLoginURLListener() {
                    @Override
                    public void onErrorResponse(String errorMessage) {
                        // Fails the test if sign-in reports an error.
                        fail(errorMessage);
                    }

                    @Override
                    public void onURLReceive(String accessToken) {
                        token[0] = accessToken;
                    }
                });
        // The listener may answer after the call returns; waits until the token has been set.
        await(() -> token[0] != null);
        return token[0];
    }

    static void idle() {
        // Advances the main looper 100 ms and runs what falls due, such as a toast's follow-up or
        // an upload that should not start.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }


    /** What a send gives: one PDF of the pages, or a JPEG (a TIFF for black and white) a page. */
    static String kind(boolean image, boolean bnw) {
        // For example, kind(true, true) is "tiff", kind(true, false) is "jpeg", and any PDF send
        // gives "pdf".
        return image ? (bnw ? "tiff" : "jpeg") : "pdf";
    }

    /** A document the server holds: named or typed as the kind, and readable as such (a PDF holds both pages). */
    static void assertDocument(JSONObject kept, String kind) throws Exception {
        // Either field can carry the kind; documentType is compared ignoring case, so "PDF"
        // matches "pdf".
        assertTrue(kept.optString("fileName").endsWith("." + kind) || kept.optString("documentType").equalsIgnoreCase(kind));
        // The server's Base64 content, decoded with the JDK decoder on the test JVM.
        byte[] content = Base64.getDecoder().decode(kept.getString("content"));
        if (kind.equals("pdf")) {
            // pager() always makes two pages, so a PDF must hold exactly two.
            assertEquals(2, Loader.loadPDF(content).getNumberOfPages());
        } else {
            // Passes only if an ImageIO reader decodes the bytes; otherwise ImageIO returns null
            // and the test fails.
            assertNotNull(ImageIO.read(new ByteArrayInputStream(content)));
        }
    }
}
