/*
 * Drives the preview screen's send dialog through Robolectric and checks what each action hands
 * on: the chooser or Gmail intent's streams, which are read back through the app's content
 * provider, and the attachments and workspace documents the stub server records. Every test builds
 * its pages with send(), which fills the static BitmapUtils page list, starts PreviewViewPager,
 * applies the filter when asked and opens the dialog. The action rows are then tapped, and the
 * tests await the background results. setUp must run first: it resets the static page list and the
 * FileProvider cache and makes AsyncTask work run inline, so most actions have finished when
 * performClick returns.
 */
package com.pelledex.pelledex365;

import static com.pelledex.pelledex365.StubServices.await;
import static com.pelledex.pelledex365.StubServices.kept;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;
import android.util.Base64;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelledex.pelledex365.e365emun.ColourFormat;
import com.pelledex.pelledex365.entity.E365Image;
import com.pelledex.pelledex365.utils.BitmapUtils;
import com.pelledex.pelledex365.utils.OpencvUtil;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import org.apache.commons.io.IOUtils;
import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * The send dialog of the preview screen: Open with, Email (and the DocVault workspace upload that
 * follows it), the Outlook add-in and the PDF/Image toggle, against the stub server and Azurite.
 */
@RunWith(RobolectricTestRunner.class)
public class SendDialogTest {

    /** Backend users (stubs/stub-data.json): add-in online, add-in offline. */
    static final String ONLINE = "anna@contoso.example", OFFLINE = "ben@contoso.example";
    /**
     * The account connectDocVault signs in with; workspace() reads the documents the server kept
     * under this name.
     */
    static final String DOCVAULT_USER = "dan@docvault.example";

    /**
     * Set in setUp from Robolectric's application, which is new for each test.
     */
    Application app;
    /**
     * The app's own preference file; tests write the stored email and DocVault settings here
     * before the screen reads them.
     */
    SharedPreferences prefs;
    /**
     * The preview activity built by the latest send(); chosen() and the intent checks read the
     * activities it started.
     */
    PreviewViewPager pager;

    @Before
    public void setUp() throws Exception {
        // Started before any activity is built, so the screen's first network calls find the stub
        // server answering.
        StubServices.up();
        app = RuntimeEnvironment.getApplication();
        // The instance is discarded, so only its construction matters here.
        new OpencvUtil();
        // AsyncTask bodies run on the calling thread, so PDF, TIFF and upload work has finished by
        // the time a click returns; the page-order test swaps in a real background thread later.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        prefs = app.getSharedPreferences(app.getString(R.string.pref_file_name), Context.MODE_PRIVATE);
        // commit() is synchronous, so the value is on disk before the preview activity is created.
        prefs.edit().putBoolean("firstrunPreview", false).commit();
        // The page list is static and outlives a test; without a fresh list, send() would add its
        // pages to those of the previous test.
        BitmapUtils.captureOriginalImagePathsList = new ArrayList<>();
        // FileProvider keeps its roots in a static cache; each test here has another files folder
        Field roots = FileProvider.class.getDeclaredField("sCache");
        // The field is private, so reflection must lift the access check before the static map can
        // be read.
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
    }

    /**
     * Colour pages as the capture screen leaves them (PageImageTest), the preview screen, for black
     * and white the filter button tapped twice (colour, grayscale, black and white), then the send
     * dialog; with an email stored, after its user check has answered.
     */
    Dialog send(boolean blackAndWhite, int pages) throws Exception {
        // Each page gets its own original, final and filter files, numbered by n, so no two pages
        // share an image file.
        for (int n = 0; n < pages; n++) {
            BitmapUtils.captureOriginalImagePathsList.add(new E365Image(PageImageTest.pageImage(app, "original" + n + ".jpg"),
                    PageImageTest.pageImage(app, "final" + n + ".jpg"), PageImageTest.pageImage(app, "filter" + n + ".jpg"), 0,
                    ColourFormat.COLOUR, true));
        }
        // setup() takes the activity through create, start and resume, so the pager reads the page
        // list filled above.
        pager = Robolectric.buildActivity(PreviewViewPager.class).setup().get();
        // Lets the screen's posted layout and image loading work run before the filter button is
        // tapped.
        idle();
        // Two taps when blackAndWhite is true and none otherwise; each tap is followed by an idle
        // so the re-filtered pages are stored before the next tap.
        for (int tap = 0; blackAndWhite && tap < 2; tap++) {
            pager.findViewById(R.id.applyFilterButtonImageView).performClick();
            idle();
        }
        // Checks only page 0; whether the filter reached the other pages shows up later in the
        // TIFF and PDF checks.
        assertEquals(blackAndWhite ? ColourFormat.BnW : ColourFormat.COLOUR, BitmapUtils.captureOriginalImagePathsList.get(0).getColourFormat());
        pager.findViewById(R.id.sendButton).performClick();
        Dialog send = ShadowDialog.getLatestDialog();
        // An empty default means no email is stored, and then no user check runs and there is no
        // spinner to wait for.
        if (!prefs.getString(app.getString(R.string.email_address), "").isEmpty()) {
            // The dialog's actions are tapped only once the spinner is hidden, so the Outlook icon
            // reflects the answer.
            await(() -> send.findViewById(R.id.spingif).getVisibility() != View.VISIBLE);
        }
        return send;
    }

    static void idle() {
        // Moves the paused main looper's clock forward by one second and runs every task that
        // falls due in that time, including delayed posts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    static byte[] read(String url) throws Exception {
        // Used for the local blob storage URLs; try-with-resources closes the stream once the
        // whole body has been read.
        try (InputStream in = new URL(url).openStream()) {
            return IOUtils.toByteArray(in);
        }
    }

    byte[] read(Uri uri) throws Exception {
        // A URI from another authority would mean the file was not shared through the app's own
        // FileProvider.
        assertEquals("com.pelledex.pelledex365.provider", uri.getAuthority());
        // read as the receiving app would; not closed: closing a ParcelFileDescriptor under
        // Robolectric needs java.io opened to it on this JDK
        return IOUtils.toByteArray(app.getContentResolver().openInputStream(uri));
    }

    static int pdfPages(byte[] pdf) throws Exception {
        // Parses the bytes with PDFBox, which throws on anything that is not a PDF, so a non-PDF
        // fails the test here instead of giving a count.
        try (PDDocument document = Loader.loadPDF(pdf)) {
            return document.getNumberOfPages();
        }
    }

    static boolean isTiff(byte[] b) {
        // Matches the TIFF byte-order header: "II" followed by 42 at offset 2 (little-endian, 42
        // 0), or "MM" with 42 at offset 3 (big-endian, 0 42); for example, II*\0 passes. Arrays of
        // four bytes or fewer are rejected.
        return b.length > 4 && (b[0] == 'I' && b[1] == 'I' && b[2] == 42 || b[0] == 'M' && b[1] == 'M' && b[3] == 42);
    }

    static boolean isJpeg(byte[] b) {
        // Both conditions must hold: Android must decode the bytes as a bitmap, and they must
        // start with the JPEG start-of-image marker FF D8; the & 0xff turns the signed bytes into
        // 0 to 255 for the comparison.
        return BitmapFactory.decodeByteArray(b, 0, b.length) != null && (b[0] & 0xff) == 0xff && (b[1] & 0xff) == 0xd8;
    }

    /** The intent inside the chooser the activity started last. */
    Intent chosen() {
        // getNextStartedActivity removes the intent from the shadow's queue, so a second call sees
        // the next activity started, not this one.
        Intent chooser = shadowOf(pager).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The shared intent is wrapped in the chooser as EXTRA_INTENT; this returns it unwrapped,
        // with its action and streams.
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    static List<Uri> streams(Intent intent) {
        // Only for ACTION_SEND_MULTIPLE intents, which carry a list; a single-file ACTION_SEND
        // carries one Uri, read by the callers with getParcelableExtra.
        return intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
    }

    /** A device with Gmail, the only mail app the Email action targets. */
    void installGmail() throws Exception {
        ComponentName compose = new ComponentName("com.google.android.gm", "com.google.android.gm.ComposeActivityGmail");
        // Without a registered activity, the package manager would resolve nothing for an intent
        // aimed at this package.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(compose);
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SEND);
        filter.addAction(Intent.ACTION_SEND_MULTIPLE);
        // CATEGORY_DEFAULT is needed because implicit activity intents are matched only against
        // filters that declare it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType("image/*");
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(compose, filter);
    }

    /** DocVault connected as DOCVAULT_USER (stub sign-in and token), with the given upload mode. */
    void connectDocVault(String mode) throws Exception {
        // The stub answers the sign-in with a redirect; the code is taken from its Location
        // header.
        HttpURLConnection signIn = post("https://auth.docvault.example/oauth2/authorize",
                "client_id=pelledex365-android&username=" + DOCVAULT_USER + "&password=dan-pass");
        // Redirects must stay off: if the redirect were followed, its Location header would no
        // longer be available.
        signIn.setInstanceFollowRedirects(false);
        String location = signIn.getHeaderField("Location");
        // Takes everything after the first "authcode=" (9 characters); for ...?authcode=abc123 it
        // gives abc123, so the code must be the last parameter.
        String code = location.substring(location.indexOf("authcode=") + 9);
        HttpURLConnection token = post("https://services.docvault.example/oauth2/token", "grant_type=authorization_code"
                + "&client_id=pelledex365-android&client_secret=pelledex365-android-secret&code=" + code);
        // Reading the body sends the token request; the JSON answer's access_token is the token
        // the app would store.
        String accessToken = new JSONObject(IOUtils.toString(token.getInputStream(), StandardCharsets.UTF_8)).getString("access_token");
        // Stores what the app reads as being connected: the token, the server base URL and the
        // upload mode. The tests pass "ask", which shows a save dialog after Email, or "auto",
        // which uploads without asking.
        prefs.edit().putString(app.getString(R.string.accesstoken), accessToken)
                .putString(app.getString(R.string.connectedPelledexUrl), "https://services.docvault.example")
                .putString(app.getString(R.string.stateUploadToPelledex), mode).commit();
    }

    static HttpURLConnection post(String url, String form) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // Set again on every connection, so the caller gets the redirect itself and can read its
        // Location header.
        connection.setInstanceFollowRedirects(false);
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        // Only writes the form; the request completes when the caller first reads a header or the
        // body.
        connection.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
        return connection;
    }

    JSONArray workspace() throws Exception {
        // The documents the stub server holds in DOCVAULT_USER's workspace; tests take its length
        // before an action and index the new entries from that count.
        return kept("workspace", DOCVAULT_USER);
    }

    static byte[] content(JSONObject document) throws Exception {
        // The server keeps file bytes Base64-encoded in the record's content field.
        return Base64.decode(document.getString("content"), Base64.DEFAULT);
    }

    /** The progress dialog ends on the done layout. */
    static void awaitDone(Dialog progress) throws Exception {
        // Polls until the condition holds, so the dialog can switch layouts from a background
        // result.
        await(() -> {
            // The first child of the window's content frame is the layout the dialog currently
            // shows.
            View shown = ((ViewGroup) progress.findViewById(android.R.id.content)).getChildAt(0);
            // contentEquals because getText gives a CharSequence, which is not always a String.
            return shown instanceof TextView && "Done".contentEquals(((TextView) shown).getText());
        });
    }

    /** The attachments the server received for the email since `before`, each read back from Azurite. */
    static List<byte[]> attached(String email, int before, int count, String... fileNames) throws Exception {
        // Counts are the server's running totals for the email, so waiting for before + count
        // tolerates attachments already kept by earlier actions.
        await(() -> kept("attachments", email).length() >= before + count);
        JSONArray attachments = kept("attachments", email);
        // Exact equality: an extra attachment from this send would fail here, not only a missing
        // one.
        assertEquals(before + count, attachments.length());
        List<byte[]> blobs = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            JSONObject attachment = attachments.getJSONObject(before + i);
            // fileNames must hold at least count names; the order of the names is the upload order
            // the server saw.
            assertEquals(fileNames[i], attachment.getString("fileName"));
            // The server records only blob names; the bytes are fetched from the local blob
            // store's tempdocs container.
            blobs.add(read("http://127.0.0.1:10000/devstoreaccount1/tempdocs/" + attachment.getString("blobName")));
            // The size the server recorded must match the bytes that were actually stored.
            assertEquals(attachment.getInt("size"), blobs.get(i).length);
        }
        return blobs;
    }

    int outlookIcon(Dialog send) {
        ImageView icon = (ImageView) send.findViewById(R.id.outlookNextImageView);
        // Fails first if the icon is hidden, so a missing icon is not mistaken for a wrong one.
        assertEquals(View.VISIBLE, icon.getVisibility());
        // Gives the drawable's resource id, which the tests compare with online15 or offline15.
        return shadowOf(icon.getDrawable()).getCreatedFromResId();
    }

    // ---- the dialog's actions

    @Test
    public void openWithOffersThePdfOfAllPages() throws Exception {
        // No email is stored, so send() does not wait for a user check and Open with is tapped at
        // once.
        Dialog send = send(false, 2);

        send.findViewById(R.id.openWithLinearLayout).performClick();

        Intent share = chosen();
        // PDF is the toggle's default: one file, so ACTION_SEND with a single stream.
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(2, pdfPages(read((Uri) share.getParcelableExtra(Intent.EXTRA_STREAM))));
    }

    @Test
    public void emailAttachesThePdfThenAsksToSaveItToTheWorkspace() throws Exception {
        installGmail();
        connectDocVault("ask");
        // Counting the workspace after send() keeps documents from earlier sends out of before.
        Dialog send = send(false, 2);
        int before = workspace().length();

        send.findViewById(R.id.emailLinearLayout).performClick();

        // Email names Gmail's package directly, so no chooser wraps the intent, unlike Open with.
        Intent email = shadowOf(pager).getNextStartedActivity();
        assertEquals("com.google.android.gm", email.getPackage());
        byte[] pdf = read((Uri) email.getParcelableExtra(Intent.EXTRA_STREAM));
        assertEquals(2, pdfPages(pdf));
        // In ask mode, the save question is the latest dialog, opened over the send dialog after
        // the email intent has been started.
        Dialog ask = ShadowDialog.getLatestDialog();
        assertTrue(ask.isShowing());
        ask.findViewById(R.id.saveTextView).performClick();

        await(() -> workspace().length() > before);
        // The first document added after before is taken to be the one saved by this tap.
        JSONObject document = workspace().getJSONObject(before);
        assertEquals("PDF", document.getString("documentType"));
        assertEquals(2, pdfPages(content(document)));
        // The save runs under a progress dialog, which must reach its done layout.
        awaitDone(ShadowDialog.getLatestDialog());
    }

    @Test
    public void outlookAddAccountRejectsEmptyAndInvalidAddressesThenStoresOneAndAttachesThePdf() throws Exception {
        Dialog send = send(false, 2);
        send.findViewById(R.id.outlookLinearLayout).performClick();
        Dialog add = ShadowDialog.getLatestDialog();
        EditText address = (EditText) add.findViewById(R.id.outlookEmailEditText);

        // Rejects an empty address and one without a domain suffix; each must leave the add dialog
        // open and nothing stored.
        for (String wrong : new String[]{"", "anna@contoso"}) {
            address.setText(wrong);
            add.findViewById(R.id.addTextView).performClick();
            // The invalid-address message opens as its own dialog on top of the add dialog.
            Dialog invalid = ShadowDialog.getLatestDialog();
            assertNotNull(invalid.findViewById(R.id.okTextView));
            assertTrue(invalid.isShowing() && add.isShowing());
            invalid.findViewById(R.id.okTextView).performClick();
            // Checked after each wrong attempt, so neither of the two rejected values was stored.
            assertEquals("", prefs.getString(app.getString(R.string.email_address), ""));
        }

        // Taken before the valid address is added, because adding it starts the upload to the
        // add-in straight away.
        int before = kept("attachments", ONLINE).length();
        // Mixed case on purpose: the stored value must equal ONLINE as written in lower case.
        address.setText("Anna@Contoso.example");
        add.findViewById(R.id.addTextView).performClick();
        assertFalse(add.isShowing());
        assertEquals(ONLINE, prefs.getString(app.getString(R.string.email_address), ""));
        // the user check answers: the add-in is online, and the capture goes to it at once
        await(() -> send.findViewById(R.id.spingif).getVisibility() != View.VISIBLE);
        // Only the online add-in gets online15; the unknown and offline users get offline15 in
        // outlookSendsUnknownUsersAndOfflineAddInsToOneStepMore.
        assertEquals(R.drawable.online15, outlookIcon(send));
        // The upload's progress dialog is the latest one once the check has answered.
        Dialog progress = ShadowDialog.getLatestDialog();
        // PDF mode sends one attachment, Pelledex365Capture.pdf, holding both pages.
        assertEquals(2, pdfPages(attached(ONLINE, before, 1, "Pelledex365Capture.pdf").get(0)));
        awaitDone(progress);
    }

    @Test
    public void outlookWithAnOnlineAddInAttachesEachPageAsJpeg() throws Exception {
        // Stored before send(), so the dialog's user check runs as it opens.
        prefs.edit().putString(app.getString(R.string.email_address), ONLINE).commit();
        Dialog send = send(false, 2);
        assertEquals(R.drawable.online15, outlookIcon(send));
        int before = kept("attachments", ONLINE).length();

        // Image first, so the Outlook tap sends one attachment per page instead of a PDF.
        send.findViewById(R.id.imageTextView).performClick();
        send.findViewById(R.id.outlookLinearLayout).performClick();

        Dialog progress = ShadowDialog.getLatestDialog();
        // Page files are numbered from 1 and must arrive in page order.
        for (byte[] page : attached(ONLINE, before, 2, "Pelledex365Page1.jpg", "Pelledex365Page2.jpg")) {
            assertTrue(isJpeg(page));
        }
        awaitDone(progress);
    }

    @Test
    public void outlookSendsUnknownUsersAndOfflineAddInsToOneStepMore() throws Exception {
        // One user the server does not know and one whose add-in is offline; both must take the
        // same route.
        for (String email : new String[]{"nobody@contoso.example", OFFLINE}) {
            prefs.edit().putString(app.getString(R.string.email_address), email).commit();
            // Reset on each pass, because send() adds pages and would give the second pass two.
            BitmapUtils.captureOriginalImagePathsList = new ArrayList<>();
            Dialog send = send(false, 1);
            assertEquals(R.drawable.offline15, outlookIcon(send));

            send.findViewById(R.id.outlookLinearLayout).performClick();

            // The tap opens the OutlookOneStepMore screen instead of uploading, so only the
            // started activity's class is checked.
            assertEquals(OutlookOneStepMore.class.getName(), shadowOf(pager).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void theToggleChangesWhatTheNextActionSends() throws Exception {
        Dialog send = send(false, 2);

        // The toggle keeps its setting between actions until the other side is tapped.
        send.findViewById(R.id.imageTextView).performClick();
        send.findViewById(R.id.openWithLinearLayout).performClick();
        Intent images = chosen();
        // Image sends one JPEG per page, so two streams under ACTION_SEND_MULTIPLE.
        assertEquals(Intent.ACTION_SEND_MULTIPLE, images.getAction());
        assertEquals(2, streams(images).size());
        for (int i = 0; i < 2; i++) {
            assertTrue(isJpeg(read(streams(images).get(i))));
        }

        // Back to PDF; the next Open with must give one file again.
        send.findViewById(R.id.pdfTextView).performClick();
        send.findViewById(R.id.openWithLinearLayout).performClick();
        Intent pdf = chosen();
        assertEquals(Intent.ACTION_SEND, pdf.getAction());
        assertEquals(2, pdfPages(read((Uri) pdf.getParcelableExtra(Intent.EXTRA_STREAM))));
    }

    // ---- black and white pages (TIFF, the PDF made by the processing service) and the other branches

    @Test
    public void blackAndWhiteOpenWithOffersTheServicePdfOrTheTiffs() throws Exception {
        Dialog send = send(true, 2);
        // The stub server records each PDF it makes; a new entry at index pdfs shows the
        // processing service made this one.
        int pdfs = kept("pdfs", null).length();

        send.findViewById(R.id.openWithLinearLayout).performClick();
        // The service call finishes after the click returns; peek waits without taking the intent,
        // which chosen() then takes.
        await(() -> shadowOf(pager).peekNextStartedActivity() != null);
        assertEquals(2, pdfPages(read((Uri) chosen().getParcelableExtra(Intent.EXTRA_STREAM))));
        // The processing service was sent both pages.
        assertEquals(2, kept("pdfs", null).getJSONObject(pdfs).getInt("pages"));

        send.findViewById(R.id.imageTextView).performClick();
        // Image mode with black-and-white pages gives TIFF files, not JPEGs.
        send.findViewById(R.id.openWithLinearLayout).performClick();
        await(() -> shadowOf(pager).peekNextStartedActivity() != null);
        List<Uri> tiffs = streams(chosen());
        assertEquals(2, tiffs.size());
        for (Uri tiff : tiffs) {
            assertTrue(isTiff(read(tiff)));
        }

        // a second PDF from the same screen holds these pages only, not the first run's as well
        send.findViewById(R.id.pdfTextView).performClick();
        send.findViewById(R.id.openWithLinearLayout).performClick();
        await(() -> shadowOf(pager).peekNextStartedActivity() != null);
        assertEquals(2, pdfPages(read((Uri) chosen().getParcelableExtra(Intent.EXTRA_STREAM))));
    }

    @Test
    public void emailInAutoModeUploadsToTheWorkspaceWithoutAsking() throws Exception {
        installGmail();
        connectDocVault("auto");
        Dialog send = send(false, 2);
        // The count is taken before the tap, because in auto mode the upload begins with the email
        // action.
        int before = workspace().length();

        send.findViewById(R.id.imageTextView).performClick();
        send.findViewById(R.id.emailLinearLayout).performClick();

        // The Gmail intent is not wrapped in a chooser, so its streams are read from it directly.
        List<Uri> images = streams(shadowOf(pager).getNextStartedActivity());
        assertEquals(2, images.size());
        assertTrue(isJpeg(read(images.get(0))));
        // Image mode sends two pages, so two new documents: one per page, typed jpeg.
        await(() -> workspace().length() >= before + 2);
        for (int i = 0; i < 2; i++) {
            JSONObject page = workspace().getJSONObject(before + i);
            assertEquals("jpeg", page.getString("documentType"));
            assertTrue(isJpeg(content(page)));
        }
        // No save dialog is shown in auto mode, so the send dialog is still the latest dialog.
        assertSame(send, ShadowDialog.getLatestDialog());
    }

    @Test
    public void blackAndWhiteEmailSendsTheServicePdfOrTheTiffsAndUploadsThemInAutoMode() throws Exception {
        installGmail();
        connectDocVault("auto");
        Dialog send = send(true, 2);
        // Workspace entries from this test follow in order: the PDF at before, then the two TIFFs
        // at before + 1 and before + 2.
        int before = workspace().length();

        send.findViewById(R.id.emailLinearLayout).performClick();
        await(() -> shadowOf(pager).peekNextStartedActivity() != null);
        // The started intent is taken here, so the next peek waits for the TIFF email.
        assertEquals(2, pdfPages(read((Uri) shadowOf(pager).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_STREAM))));
        await(() -> workspace().length() > before);
        // The workspace copy is the same two-page PDF that was attached.
        assertEquals(2, pdfPages(content(workspace().getJSONObject(before))));

        send.findViewById(R.id.imageTextView).performClick();
        send.findViewById(R.id.emailLinearLayout).performClick();
        await(() -> shadowOf(pager).peekNextStartedActivity() != null);
        List<Uri> tiffs = streams(shadowOf(pager).getNextStartedActivity());
        assertEquals(2, tiffs.size());
        // Only the second stream is checked here; both TIFFs are checked as workspace documents
        // below.
        assertTrue(isTiff(read(tiffs.get(1))));
        await(() -> workspace().length() >= before + 3);
        // The loop starts at 1 because index 0 holds the PDF uploaded by the first email.
        for (int i = 1; i < 3; i++) {
            JSONObject page = workspace().getJSONObject(before + i);
            assertEquals("tiff", page.getString("documentType"));
            assertTrue(isTiff(content(page)));
        }
    }

    @Test
    public void blackAndWhiteImagesAreSharedInPageOrderAndEmailAsksToSaveThemAfterTheBackgroundWork() throws Exception {
        installGmail();
        connectDocVault("ask");
        // Eleven pages make a name-sorted order differ from page order: AndroidTiff10 would sort
        // before AndroidTiff2.
        Dialog send = send(true, 11);
        // the TIFFs are made on a background thread, as on a phone
        ShadowPausedAsyncTask.overrideExecutor(Executors.newSingleThreadExecutor());
        send.findViewById(R.id.imageTextView).performClick();

        send.findViewById(R.id.openWithLinearLayout).performClick();
        await(() -> shadowOf(pager).peekNextStartedActivity() != null);
        // TIFFs made on the background thread must still be listed in page order.
        assertPageOrder(streams(chosen()));

        send.findViewById(R.id.emailLinearLayout).performClick();
        await(() -> shadowOf(pager).peekNextStartedActivity() != null);
        // The Email action gives the same ordered list as Open with.
        assertPageOrder(streams(shadowOf(pager).getNextStartedActivity()));
        // the ask dialog is on screen (its window attached), not only created
        await(() -> ShadowDialog.getLatestDialog().findViewById(R.id.saveTextView) != null
                && ShadowDialog.getLatestDialog().getWindow().getDecorView().isAttachedToWindow());
    }

    static void assertPageOrder(List<Uri> tiffs) {
        // Exactly eleven files, one per page built in the test.
        assertEquals(11, tiffs.size());
        for (int i = 0; i < tiffs.size(); i++) {
            // The file names count from 0 in page order: AndroidTiff0.tiff for page 1, up to
            // AndroidTiff10.tiff.
            assertEquals("AndroidTiff" + i + ".tiff", tiffs.get(i).getLastPathSegment());
        }
    }

    @Test
    public void blackAndWhiteOutlookAttachesTheServicePdfOrEachPageAsTiff() throws Exception {
        prefs.edit().putString(app.getString(R.string.email_address), ONLINE).commit();
        Dialog send = send(true, 2);
        // Both sends below add to this count: first the PDF, then the two TIFFs from before + 1.
        int before = kept("attachments", ONLINE).length();

        send.findViewById(R.id.outlookLinearLayout).performClick();
        Dialog progress = ShadowDialog.getLatestDialog();
        // For black-and-white pages the PDF comes from the processing service, under the same file
        // name as for colour pages.
        assertEquals(2, pdfPages(attached(ONLINE, before, 1, "Pelledex365Capture.pdf").get(0)));
        awaitDone(progress);

        // The second send starts only after the first progress dialog has ended on Done.
        send.findViewById(R.id.imageTextView).performClick();
        send.findViewById(R.id.outlookLinearLayout).performClick();
        progress = ShadowDialog.getLatestDialog();
        // Pages are named from 1 with the .tiff extension, and each must pass the TIFF header
        // check.
        for (byte[] page : attached(ONLINE, before + 1, 2, "Pelledex365Page1.tiff", "Pelledex365Page2.tiff")) {
            assertTrue(isTiff(page));
        }
        awaitDone(progress);
    }
}
