/*
 * Robolectric tests that open the account activities with real intents, click their views and
 * check three things: what lands in the app's private preferences file, which intent is started
 * next and which dialog shows. setUp calls StubServices.up and empties static state, the capture
 * list and the hub record, so no test sees another's leftovers. store and stored read and write
 * string preferences keyed by resource id. open builds and fully sets up an activity, and click
 * returns the intent a click started, or null for none. Where work runs in the background, await
 * is given the condition to wait for before asserting.
 */
package com.pelledex.pelledex365;

import static com.pelledex.pelledex365.StubServices.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.microsoft.windowsazure.messaging.HubRecord;
import com.pelledex.pelledex365.e365emun.ColourFormat;
import com.pelledex.pelledex365.entity.E365Image;
import com.pelledex.pelledex365.utils.BitmapUtils;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The account screens: Settings, the add-account chooser, the Outlook address, DocVault connect,
 * the DocVault login prompt and DocVault settings, driven from where the app opens them.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountScreensTest {

    Application app;
    SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        StubServices.up();
        app = RuntimeEnvironment.getApplication();
        // This is the same named file the screens read, so values written here are what they see.
        prefs = app.getSharedPreferences(app.getString(R.string.pref_file_name), Context.MODE_PRIVATE);
        BitmapUtils.captureOriginalImagePathsList.clear();
        HubRecord.clear();
    }

    void store(int key, String value) {
        // commit writes synchronously, so the value is in place before the next activity is
        // created.
        prefs.edit().putString(app.getString(key), value).commit();
    }

    String stored(int key) {
        // A missing key reads as the empty string, which is how the tests check that a value was
        // cleared.
        return prefs.getString(app.getString(key), "");
    }

    static <T extends Activity> T open(Class<T> screen, Intent intent) {
        // setup takes the activity through create, start and resume, so its onCreate work, such as
        // reading preferences, has run when this returns.
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** Clicks the view and answers the intent of the screen it started. */
    static Intent click(Activity screen, int id) {
        // Draining earlier started intents makes the returned intent belong to this click; a click
        // that starts nothing gives null.
        shadowOf(screen).clearNextStartedActivities();
        screen.findViewById(id).performClick();
        return shadowOf(screen).getNextStartedActivity();
    }

    static String className(Intent intent) {
        return intent.getComponent().getClassName();
    }

    static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    static int iconOf(Activity screen, int id) {
        // Robolectric records the resource id a bitmap was decoded from, which tells which
        // drawable the ImageView shows.
        Bitmap icon = ((BitmapDrawable) ((ImageView) screen.findViewById(id)).getDrawable()).getBitmap();
        return shadowOf(icon).getCreatedFromResId();
    }

    @Test
    public void settingsShowsTheAccountsAndOpensHelpSupportRatingAndCapture() throws Exception {
        // Both account kinds are stored before opening, so Settings lists both and hides the
        // add-account row.
        store(R.string.email_address, "ann@outlook.com");
        store(R.string.pelledex_username, "carol@docvault.example");
        SettingsActivity settings = open(SettingsActivity.class, new Intent(app, SettingsActivity.class));

        assertEquals("ann@outlook.com", ((TextView) settings.findViewById(R.id.addedEmailAccountTextView)).getText().toString());
        assertEquals(R.drawable.icoutlook, iconOf(settings, R.id.accountOutlookIconImageView));
        assertEquals("carol@docvault.example", ((TextView) settings.findViewById(R.id.addedPelledexAccountTextView)).getText().toString());
        assertEquals(View.VISIBLE, settings.findViewById(R.id.pelledexLayout).getVisibility());
        assertEquals(View.GONE, settings.findViewById(R.id.addAccountLayout).getVisibility());
        // the first open asks the apps service whether third-party apps are allowed
        await(() -> !prefs.getBoolean("IsFirstRun", true));
        // The flag defaults to true, so reading false shows the service's answer was stored; the
        // apps row then stays hidden.
        assertFalse(prefs.getBoolean("areThirdPartyAppsAllowed", true));
        assertEquals(View.GONE, settings.findViewById(R.id.appsLL).getVisibility());

        assertEquals(PrivacyPolicyActivity.class.getName(), className(click(settings, R.id.privacyPolicyLinearLayout)));
        Intent support = click(settings, R.id.supportButtonLinearLayout);
        assertEquals(Intent.ACTION_SEND, support.getAction());
        // The support mail is addressed to this address and carries the version text from
        // resources.
        assertEquals("support@mail.example", support.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals(app.getString(R.string.versionInEmailBody), support.getStringExtra(Intent.EXTRA_TEXT));
        // With a store app able to handle it, rate us targets the market URI for this package.
        assertEquals(Uri.parse("market://details?id=" + app.getPackageName()), click(settings, R.id.rateusButtonLinearlayout).getData());
        assertEquals(GettingStartedActivity.class.getName(), className(click(settings, R.id.gettingStartedButtonLinearLayout)));
        // Back from Settings starts the capture screen and also finishes Settings.
        assertEquals(CaptureActivity.class.getName(), className(click(settings, R.id.toolbarBackButton)));
        assertTrue(settings.isFinishing());
    }

    @Test
    public void settingsShowsOffice365ForOtherDomainsAndTheAddAccountRowWhileAnAccountIsMissing() {
        // A domain other than outlook.com gets the Office 365 icon, and with one account kind
        // missing the add row stays visible.
        store(R.string.email_address, "ann@contoso.example");
        SettingsActivity settings = open(SettingsActivity.class, new Intent(app, SettingsActivity.class));
        assertEquals(R.drawable.icoffice365, iconOf(settings, R.id.accountOutlookIconImageView));
        assertEquals(View.GONE, settings.findViewById(R.id.pelledexLayout).getVisibility());
        assertEquals(View.VISIBLE, settings.findViewById(R.id.addAccountLayout).getVisibility());
        assertEquals(OutlookEmailAddingActivity.class.getName(), className(click(settings, R.id.outlookLayout)));
        // The system back key leads to CaptureActivity too, like the toolbar back button.
        settings.onBackPressed();
        assertEquals(CaptureActivity.class.getName(), className(shadowOf(settings).getNextStartedActivity()));
    }

    @Test
    public void rateOpensTheStoreWebPageWhenNoStoreAppIsInstalled() {
        SettingsActivity settings = open(SettingsActivity.class, new Intent(app, SettingsActivity.class));
        Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + app.getPackageName()));
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "com.example.browser";
        browser.activityInfo.name = "Browser";
        // Only the web store URL gets a resolving activity here.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(web, browser);
        // With activity checking on, startActivity throws when nothing resolves the intent, so the
        // market intent fails and the screen falls back to the web page.
        shadowOf(app).checkActivities(true);
        assertEquals(web.getData(), click(settings, R.id.rateusButtonLinearlayout).getData());
    }

    @Test
    public void addAccountRowsOpenTheirScreensAndAConfiguredKindIsGreyedOut() {
        SettingsActivity settings = open(SettingsActivity.class, new Intent(app, SettingsActivity.class));
        // The chooser is opened with the very intent Settings started, as in the app.
        Intent chooser = click(settings, R.id.addAccountLayout);
        SelectAddAccountActivity select = open(SelectAddAccountActivity.class, chooser);
        assertEquals(OutlookEmailAddingActivity.class.getName(), className(click(select, R.id.linearHoriOutlookLayout)));
        assertEquals(PelledexAddAccount.class.getName(), className(click(select, R.id.linearHoriPelledexLayout)));

        // Once an email account is stored, the reopened chooser greys out that kind and keeps the
        // Pelledex row usable.
        store(R.string.email_address, "ann@contoso.example");
        select = open(SelectAddAccountActivity.class, chooser);
        assertFalse(select.findViewById(R.id.linearHoriOutlookLayout).isEnabled());
        assertEquals(Color.parseColor("#7f7f7f"), ((TextView) select.findViewById(R.id.OutlookLabel)).getCurrentTextColor());
        assertEquals(R.drawable.icmicrosoft_disabled, iconOf(select, R.id.addAccountIconImageView));
        assertTrue(select.findViewById(R.id.linearHoriPelledexLayout).isEnabled());
    }

    @Test
    public void outlookAddressIsRefusedWhenEmptyOrInvalidAndStoredWhenValid() {
        OutlookEmailAddingActivity outlook = open(OutlookEmailAddingActivity.class, new Intent(app, OutlookEmailAddingActivity.class));
        EditText email = outlook.findViewById(R.id.emailEditText);

        // An empty address starts nothing and shows the refusal dialog; its OK button dismisses
        // it.
        assertNull(click(outlook, R.id.addButtonTV));
        Dialog refused = ShadowDialog.getLatestDialog();
        assertEquals("Email address cannot be empty.", text(refused, R.id.textView11));
        refused.findViewById(R.id.okTextView).performClick();
        assertFalse(refused.isShowing());

        email.setText("ann@contoso");
        // This address is refused as invalid, and the preference stays empty.
        assertNull(click(outlook, R.id.addButtonTV));
        assertEquals("Please enter a valid email address.", text(ShadowDialog.getLatestDialog(), R.id.textView11));
        assertEquals("", stored(R.string.email_address));

        // Mixed-case input comes back all lower case, so a valid address is stored lower-cased
        // before Settings opens.
        email.setText("Ann@Contoso.example");
        assertEquals(SettingsActivity.class.getName(), className(click(outlook, R.id.addButtonTV)));
        assertEquals("ann@contoso.example", stored(R.string.email_address));
    }

    @Test
    public void aStoredAddressIsEditedSavedUnderANewRegistrationAndDeleted() throws Exception {
        PackageInfo playServices = new PackageInfo();
        playServices.packageName = "com.google.android.gms";
        // A package under this name is what the registration service takes as Play services being
        // present.
        shadowOf(app.getPackageManager()).installPackage(playServices);
        store(R.string.email_address, "ann@contoso.example");
        Intent registration = new Intent(app, RegistrationIntentService.class);
        // The intent service is run directly on the test thread, so the registration id is in the
        // default preferences when this returns.
        Robolectric.buildIntentService(RegistrationIntentService.class, registration).create().get().onHandleIntent(registration);
        SharedPreferences defaults = PreferenceManager.getDefaultSharedPreferences(app);
        // The old id is kept to show that saving a new address makes a new registration.
        String oldId = defaults.getString("registrationID", null);

        SettingsActivity settings = open(SettingsActivity.class, new Intent(app, SettingsActivity.class));
        final OutlookEmailAddingActivity edit = open(OutlookEmailAddingActivity.class, click(settings, R.id.outlookLayout));
        EditText email = edit.findViewById(R.id.emailEditText);
        assertEquals("ann@contoso.example", email.getText().toString());
        // Save starts disabled while the text equals the stored address.
        assertFalse(edit.findViewById(R.id.saveButtonTV).isEnabled());

        email.setText("Bob@Contoso.example");
        edit.findViewById(R.id.saveButtonTV).performClick();
        // Saving finishes in the background, so the test waits until a next activity has been
        // started.
        await(() -> shadowOf(edit).peekNextStartedActivity() != null);
        assertEquals("bob@contoso.example", stored(R.string.email_address));
        assertEquals(SettingsActivity.class.getName(), className(shadowOf(edit).getNextStartedActivity()));
        Intent start = shadowOf(app).getNextStartedService();
        // The save started the registration service again; running it here makes the new
        // registration.
        Robolectric.buildIntentService(RegistrationIntentService.class, start).create().get().onHandleIntent(start);
        String newId = defaults.getString("registrationID", null);
        assertFalse(newId.equals(oldId));
        // Exactly one registration is left in the hub: the old one is replaced, not kept
        // alongside.
        assertEquals(1, HubRecord.of(NotificationSettings.HubName).size());
        // In HubRecord's format the record reads as the new id, a token, then the new address as
        // its tag.
        assertTrue(HubRecord.of(NotificationSettings.HubName).get(0).matches(newId + " .+ bob@contoso.example"));

        // without Play services: their error dialog, and settings opens all the same
        shadowOf(app.getPackageManager()).deletePackage("com.google.android.gms");
        final OutlookEmailAddingActivity again = open(OutlookEmailAddingActivity.class, click(settings, R.id.outlookLayout));
        ((EditText) again.findViewById(R.id.emailEditText)).setText("cat@contoso.example");
        again.findViewById(R.id.saveButtonTV).performClick();
        await(() -> shadowOf(again).peekNextStartedActivity() != null);
        // Play services missing shows an alert dialog, and Settings is still started.
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());

        OutlookEmailAddingActivity outlook = open(OutlookEmailAddingActivity.class, new Intent(app, OutlookEmailAddingActivity.class));
        outlook.findViewById(R.id.deletebtn).performClick();
        // Cancel in the confirmation keeps the address.
        ShadowDialog.getLatestDialog().findViewById(R.id.cancelTextView).performClick();
        assertEquals("cat@contoso.example", stored(R.string.email_address));
        outlook.findViewById(R.id.deletebtn).performClick();
        // Only the delete button clears the address, and Settings is opened afterwards.
        ShadowDialog.getLatestDialog().findViewById(R.id.deleteTextView).performClick();
        assertEquals("", stored(R.string.email_address));
        assertEquals(SettingsActivity.class.getName(), className(shadowOf(outlook).getNextStartedActivity()));
    }

    @Test
    public void docVaultUrlIsEditedAndConnectOpensTheSignInOrItsDialogs() throws Exception {
        PelledexAddAccount add = open(PelledexAddAccount.class, new Intent(app, PelledexAddAccount.class));
        EditText url = add.findViewById(R.id.urlEditText);
        View connect = add.findViewById(R.id.connectbtn);
        // With nothing stored, the field shows a default portal address.
        assertEquals("https://portal.docvault.example", url.getText().toString());

        add.findViewById(R.id.changeButtonTV).performClick();
        // While the URL is being edited, connect is disabled.
        assertFalse(connect.isEnabled());
        url.setText("");
        add.findViewById(R.id.doneButtonTV).performClick();
        // Finishing with an empty field keeps, and stores, the previous URL.
        assertEquals("https://portal.docvault.example", stored(R.string.pelledex_url));
        add.findViewById(R.id.changeButtonTV).performClick();
        url.setText("auth.capture.example");
        add.findViewById(R.id.doneButtonTV).performClick();
        // A host without a scheme is given the https prefix before it is shown and stored.
        assertEquals("https://auth.capture.example", url.getText().toString());
        assertEquals("https://auth.capture.example", stored(R.string.pelledex_url));
        // Done enables connect again.
        assertTrue(connect.isEnabled());

        Intent signIn = click(add, R.id.connectbtn);
        assertEquals(WebViewActivity.class.getName(), className(signIn));
        // Connect appends the login path to the stored base URL.
        assertEquals("https://auth.capture.example/api/auth/loginurl", signIn.getStringExtra("apiUrlString"));
        // Upload is No because this screen was not opened for direct upload.
        assertEquals("No", signIn.getStringExtra("Upload"));
        // a server that answers, but not as a DocVault portal: the sign-in says so
        HttpServer site = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The length 7 matches the seven bytes of the body written next; every path gets the same
        // HTML page.
        site.createContext("/", ex -> { ex.sendResponseHeaders(200, 7); ex.getResponseBody().write("<html/>".getBytes()); ex.close(); });
        site.start();
        // The sign-in screen gets the local server's address in place of the stored URL.
        open(WebViewActivity.class, new Intent(signIn).putExtra("apiUrlString", "http://127.0.0.1:" + site.getAddress().getPort() + "/api/auth/loginurl"));
        await(() -> "Invalid URL".equals(ShadowToast.getTextOfLatestToast()));
        // A zero delay stops the server at once and frees the port.
        site.stop(0);

        add = open(PelledexAddAccount.class, new Intent(app, PelledexAddAccount.class));
        // Reopening shows the URL saved earlier, so it was persisted.
        assertEquals("https://auth.capture.example", ((EditText) add.findViewById(R.id.urlEditText)).getText().toString());
        add.findViewById(R.id.changeButtonTV).performClick();
        ((EditText) add.findViewById(R.id.urlEditText)).setText("https://no such portal");
        add.findViewById(R.id.doneButtonTV).performClick();
        // A URL that cannot be reached starts nothing and shows this refusal.
        assertNull(click(add, R.id.connectbtn));
        Dialog refused = ShadowDialog.getLatestDialog();
        assertEquals("Cannot connect to this URL", text(refused, R.id.textView11));
        refused.findViewById(R.id.okTextView).performClick();
        // After OK the connect button is usable again.
        assertTrue(add.findViewById(R.id.connectbtn).isEnabled());

        // With no active network the screen reports no connection instead of trying the URL.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertNull(click(add, R.id.connectbtn));
        assertEquals("No internet connection", text(ShadowDialog.getLatestDialog(), R.id.textView11));
    }

    @Test
    public void loginPromptOpensDocVaultConnectInUploadModeAndComesBackWithTheDocType() throws Exception {
        File page = new File(app.getFilesDir(), "page.jpg");
        try (FileOutputStream out = new FileOutputStream(page)) {
            // A real 60 by 80 JPEG backs the single captured page so the preview can decode it.
            Bitmap.createBitmap(60, 80, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        BitmapUtils.captureOriginalImagePathsList = new ArrayList<>(Collections.singletonList(
                new E365Image(page.getPath(), page.getPath(), page.getPath(), 0, ColourFormat.COLOUR, true)));
        prefs.edit().putBoolean("firstrunPreview", false).commit();
        PreviewViewPager pager = open(PreviewViewPager.class, new Intent(app, PreviewViewPager.class));
        // Idling the main looper runs the pager's posted work before the send button is clicked.
        shadowOf(Looper.getMainLooper()).idle();
        pager.findViewById(R.id.sendButton).performClick();
        // With no sign-in stored, choosing the Pelledex upload leads to the login prompt.
        ShadowDialog.getLatestDialog().findViewById(R.id.uploadPelledexLinearLayout).performClick();
        Intent prompt = shadowOf(pager).getNextStartedActivity();
        assertEquals(PelledexLoginActivity.class.getName(), className(prompt));

        PelledexLoginActivity login = open(PelledexLoginActivity.class, prompt);
        Intent connect = click(login, R.id.pelledexLoginTextView);
        assertEquals(PelledexAddAccount.class.getName(), className(connect));
        // The prompt opens connect with UploadDirectly set to Yes.
        assertEquals("Yes", connect.getStringExtra("UploadDirectly"));
        PelledexAddAccount add = open(PelledexAddAccount.class, connect);
        // Connect passes that mode on as Upload Yes to the sign-in.
        assertEquals("Yes", click(add, R.id.connectbtn).getStringExtra("Upload"));
        Intent back = click(add, R.id.toolbarBackButton);
        assertEquals(PelledexLoginActivity.class.getName(), className(back));
        // Back from connect in this mode returns to the prompt with the document type PDF, rather
        // than just finishing.
        assertEquals("PDF", back.getStringExtra("DocType"));

        login = open(PelledexLoginActivity.class, back);
        // The what-is link opens the product's web page as a view intent.
        assertEquals(Uri.parse("http://www.docvault.example/"), click(login, R.id.whatIsPelledexTextView).getData());
        login.findViewById(R.id.closeImageView).performClick();
        assertTrue(login.isFinishing());
    }

    @Test
    public void docVaultSettingsAreSavedOnlyBySaveAndDisconnectClearsTheSignIn() {
        store(R.string.pelledex_username, "carol@docvault.example");
        store(R.string.accesstoken, "token");
        store(R.string.refreshtoken, "refresh");
        store(R.string.stateUploadToPelledex, "auto");
        SettingsActivity settings = open(SettingsActivity.class, new Intent(app, SettingsActivity.class));
        // The settings screen is opened from the intent the Pelledex row started.
        PelledexSettingsActivity docVault = open(PelledexSettingsActivity.class, click(settings, R.id.pelledexLayout));
        assertEquals("carol@docvault.example", ((EditText) docVault.findViewById(R.id.enadocusernameEditText)).getText().toString());
        // The stored auto mode shows as its check mark.
        assertEquals(View.VISIBLE, docVault.findViewById(R.id.autoImageView).getVisibility());

        docVault.findViewById(R.id.never).performClick();
        docVault.findViewById(R.id.setAsDefaultCheckBox).performClick();
        // Choosing a mode and ticking default write nothing until Save.
        assertEquals("auto", stored(R.string.stateUploadToPelledex));
        assertNull(prefs.getString("Default_App", null));
        docVault.findViewById(R.id.saveBtnSettingsTV).performClick();
        assertEquals("never", stored(R.string.stateUploadToPelledex));
        // Save writes the mode, stores Pelledex as the default app by plain name, and finishes.
        assertEquals("Pelledex", prefs.getString("Default_App", null));
        assertTrue(docVault.isFinishing());

        docVault = open(PelledexSettingsActivity.class, new Intent(app, PelledexSettingsActivity.class));
        assertEquals(View.VISIBLE, docVault.findViewById(R.id.neverImageView1).getVisibility());
        docVault.findViewById(R.id.ask).performClick();
        click(docVault, R.id.toolbarBackButton);
        // Leaving by back drops the choice of ask, so never stays stored.
        assertEquals("never", stored(R.string.stateUploadToPelledex));

        docVault.findViewById(R.id.disconnectbtn).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.cancelTextView).performClick();
        // Cancel in the disconnect confirmation keeps the token.
        assertEquals("token", stored(R.string.accesstoken));
        docVault.findViewById(R.id.disconnectbtn).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.disconnectTextView).performClick();
        // Confirming clears the tokens, the username and the upload mode, then opens Settings.
        for (int key : new int[]{R.string.accesstoken, R.string.refreshtoken, R.string.pelledex_username, R.string.stateUploadToPelledex}) {
            assertEquals("", stored(key));
        }
        assertEquals(SettingsActivity.class.getName(), className(shadowOf(docVault).getNextStartedActivity()));

        // a third-party app is the default: saving only the upload mode keeps it
        String fileBox = "{\"id\":1,\"name\":\"FileBox\",\"isDefault\":true}";
        // Default_App holds either the plain name Pelledex or one app's JSON.
        prefs.edit().putString("Default_App", fileBox).commit();
        docVault = open(PelledexSettingsActivity.class, new Intent(app, PelledexSettingsActivity.class));
        docVault.findViewById(R.id.ask).performClick();
        docVault.findViewById(R.id.saveBtnSettingsTV).performClick();
        assertEquals("ask", stored(R.string.stateUploadToPelledex));
        // With JSON stored, Save writes the mode and leaves this value exactly as it was.
        assertEquals(fileBox, prefs.getString("Default_App", null));
    }
}
