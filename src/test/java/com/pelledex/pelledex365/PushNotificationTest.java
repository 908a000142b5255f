/*
 * Tests the push path under Robolectric. It covers adding or deleting the Outlook address, both in
 * settings and in the send dialog, and the RegistrationIntentService run that records the instance
 * token with the hub. It also covers token refresh, and how PushNotificationHandler treats GCM
 * messages depending on which activity is in front. HubRecord.of lists, per hub name, the
 * registrations made as "id token address", and setUp clears it. The shadow app does not run
 * started services, so tests take the started intent and pass it to runRegistration. Adding and
 * deleting an address finish on a worker thread, so waitFor polls for their outcome.
 */
package com.pelledex.pelledex365;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.ImageView;

import com.google.android.gms.iid.InstanceID;
import com.microsoft.windowsazure.messaging.HubRecord;
import com.microsoft.windowsazure.notifications.NotificationsManager;
import com.pelledex.pelledex365.e365emun.ColourFormat;
import com.pelledex.pelledex365.entity.E365Image;
import com.pelledex.pelledex365.utils.BitmapUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;

/** Push notifications: hub registration, token refresh, incoming messages, unregistering. */
@RunWith(RobolectricTestRunner.class)
public class PushNotificationTest {

    /**
     * The action of the broadcast the device's GCM service sends for an incoming message.
     */
    static final String GCM_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";

    Application app;
    SharedPreferences appPrefs;
    SharedPreferences defaultPrefs;

    /** The receivers the app has at its start: those its manifest declares. */
    List<BroadcastReceiver> declared = new ArrayList<>();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Taken before the test touches the app, so receivers registered later can be told apart
        // from these.
        for (ShadowApplication.Wrapper registered : shadowOf(app).getRegisteredReceivers()) {
            declared.add(registered.getBroadcastReceiver());
        }
        appPrefs = app.getSharedPreferences(app.getString(R.string.pref_file_name), Context.MODE_PRIVATE);
        // Stored as false before any screen is built, as in the page image tests.
        appPrefs.edit().putBoolean("firstrunPreview", false).commit();
        defaultPrefs = PreferenceManager.getDefaultSharedPreferences(app);
        // Clears entries left by an earlier test, so each test sees only its own registrations.
        HubRecord.clear();
    }

    /** A device with Google Play services, as most have. */
    void installPlayServices() {
        PackageInfo playServices = new PackageInfo();
        playServices.packageName = "com.google.android.gms";
        // Tests that skip this run as a device without Play services.
        shadowOf(app.getPackageManager()).installPackage(playServices);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** Waits for the worker thread an add or delete starts. */
    static void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
        // Up to 100 polls 50 ms apart, about five seconds, before the final assert fails.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
        assertTrue(done.getAsBoolean());
    }

    /** Runs the RegistrationIntentService start the app asked for, as the system would. */
    void runRegistration(Intent start) {
        assertEquals(RegistrationIntentService.class.getName(), start.getComponent().getClassName());
        // The intent is first checked to name the registration service; the service is then built
        // and onHandleIntent is called on the test thread.
        Robolectric.buildIntentService(RegistrationIntentService.class, start).create().get().onHandleIntent(start);
    }

    String registrationID() {
        return defaultPrefs.getString("registrationID", null);
    }

    String token() throws Exception {
        // The same sender's token, to compare with what registration sent to the hub.
        return InstanceID.getInstance(app).getToken(NotificationSettings.SenderId, "GCM");
    }

    OutlookEmailAddingActivity addAddress(String email) {
        OutlookEmailAddingActivity screen = Robolectric.buildActivity(OutlookEmailAddingActivity.class).setup().get();
        ((EditText) screen.findViewById(R.id.emailEditText)).setText(email);
        // Clicking add stores the typed address and goes on to registration or the Play services
        // error.
        screen.findViewById(R.id.addButtonTV).performClick();
        return screen;
    }

    /** PreviewViewPager with one page, its send dialog open. */
    Dialog openSendDialog() throws Exception {
        File page = new File(app.getFilesDir(), "page.jpg");
        try (FileOutputStream out = new FileOutputStream(page)) {
            // A blank 60x80 JPEG is the original, final and filter source of the only page.
            Bitmap.createBitmap(60, 80, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        BitmapUtils.captureOriginalImagePathsList = new ArrayList<>(Collections.singletonList(
                new E365Image(page.getPath(), page.getPath(), page.getPath(), 0, ColourFormat.COLOUR, true)));
        PreviewViewPager pager = Robolectric.buildActivity(PreviewViewPager.class).setup().get();
        idle();
        pager.findViewById(R.id.sendButton).performClick();
        // The send button opens a dialog, so the latest dialog is the send dialog.
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void addingAnAddressRegistersItsTokenWithTheHubOnce() throws Exception {
        installPlayServices();
        // The mixed case is on purpose: the hub entry below must hold it lower-cased.
        OutlookEmailAddingActivity screen = addAddress("Ann@Contoso.example");

        assertEquals(SettingsActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        // Checked before registration runs, so a message already posts after a restart at this
        // point.
        assertAMessagePostsAfterARestart();
        runRegistration(shadowOf(app).getNextStartedService());
        String id = registrationID();
        assertEquals(Collections.singletonList(id + " " + token() + " ann@contoso.example"),
                HubRecord.of(NotificationSettings.HubName));

        // a second run keeps the registration it has
        runRegistration(new Intent(app, RegistrationIntentService.class));
        assertEquals(id, registrationID());
        assertEquals(1, HubRecord.of(NotificationSettings.HubName).size());
    }

    @Test
    public void addingAnAddressInTheSendDialogRegistersAgainUnderIt() throws Exception {
        installPlayServices();
        // registered earlier under an address that is no longer stored
        appPrefs.edit().putString(app.getString(R.string.email_address), "old@contoso.example").commit();
        runRegistration(new Intent(app, RegistrationIntentService.class));
        appPrefs.edit().putString(app.getString(R.string.email_address), "").commit();

        Dialog send = openSendDialog();
        send.findViewById(R.id.outlookLinearLayout).performClick();
        Dialog add = ShadowDialog.getLatestDialog();
        ((EditText) add.findViewById(R.id.outlookEmailEditText)).setText("bob@contoso.example");
        add.findViewById(R.id.addTextView).performClick();
        // Polled because the add completes off the main thread; the registration service is only
        // started once the add has gone through.
        waitFor(() -> shadowOf(app).peekNextStartedService() != null);

        // The old entry is gone from the hub and its stored id cleared before the new registration
        // runs.
        assertTrue(HubRecord.of(NotificationSettings.HubName).isEmpty());
        assertNull(registrationID());
        assertAMessagePostsAfterARestart();
        runRegistration(shadowOf(app).getNextStartedService());
        // The new entry is under the address typed in the dialog.
        assertEquals(Collections.singletonList(registrationID() + " " + token() + " bob@contoso.example"),
                HubRecord.of(NotificationSettings.HubName));
    }

    @Test
    public void registrationNeedsAStoredAddressAndPlayServices() {
        // No address is stored yet, so the service records nothing.
        runRegistration(new Intent(app, RegistrationIntentService.class));
        assertNull(registrationID());
        assertTrue(HubRecord.of(NotificationSettings.HubName).isEmpty());

        // no Play services on this device: their error dialog, no registration
        addAddress("ann@contoso.example");
        // Without Play services, adding shows their error dialog and starts no registration
        // service.
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void tokenRefreshStartsRegistration() {
        // A start with the instance ID action stands for a token refresh; the service answers by
        // starting registration.
        Robolectric.buildService(MyInstanceIDService.class, new Intent("com.google.android.gms.iid.InstanceID"))
                .create().startCommand(0, 1);
        assertEquals(RegistrationIntentService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    void setTopActivity(ComponentName top) {
        // Reports a single running task with the given top activity, which the handler reads to
        // decide whether the app is in front.
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = top;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
    }

    /** A GCM message, delivered as the device's GCM service does. */
    void deliver(String message) {
        // The package name is added as category, as the device's GCM service sets it.
        app.sendBroadcast(new Intent(GCM_RECEIVE).addCategory(app.getPackageName()).putExtra("message", message));
        idle();
    }

    /** The app is closed and started again (what it registered at run time is gone); a message still posts. */
    void assertAMessagePostsAfterARestart() {
        for (ShadowApplication.Wrapper registered : shadowOf(app).getRegisteredReceivers()) {
            // Every receiver missing from the snapshot is dropped, so only those present at start
            // are left to get the message.
            if (!declared.contains(registered.getBroadcastReceiver())) {
                app.unregisterReceiver(registered.getBroadcastReceiver());
            }
        }
        // With a launcher in front the app is in the background, so the message must come as a
        // notification.
        setTopActivity(new ComponentName("com.android.launcher3", "com.android.launcher3.Launcher"));
        deliver("Pelledex 365 is online.");
        assertEquals("Pelledex 365 is online.", notifications().get(0).extras.getString(Notification.EXTRA_TEXT));
    }

    List<Notification> notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    @Test
    public void messagesWithTheAppInFrontSetTheOutlookIconAndNotifyOnAttachingComplete() throws Exception {
        // Sets PushNotificationHandler as the class that handles messages for this sender.
        NotificationsManager.handleNotifications(app, NotificationSettings.SenderId, PushNotificationHandler.class);
        Dialog send = openSendDialog();
        // PreviewViewPager as top activity puts the app in front.
        setTopActivity(new ComponentName(app, PreviewViewPager.class));
        ImageView outlookIcon = (ImageView) send.findViewById(R.id.outlookNextImageView);

        // In front, online and offline only swap the Outlook icon in the send dialog, and nothing
        // is posted.
        deliver("Pelledex 365 is online.");
        assertEquals(R.drawable.online15, shadowOf(outlookIcon.getDrawable()).getCreatedFromResId());
        deliver("Pelledex 365 is offline.");
        assertEquals(R.drawable.offline15, shadowOf(outlookIcon.getDrawable()).getCreatedFromResId());
        assertTrue(notifications().isEmpty());

        // Attaching Complete closes the send dialog and posts a notification whose tap opens
        // CaptureActivity.
        deliver("Attaching Complete.");
        assertFalse(send.isShowing());
        Notification posted = notifications().get(0);
        assertEquals("Attaching Complete.", posted.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(CaptureActivity.class.getName(),
                shadowOf(posted.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void messagesWithAnotherAppInFrontNotifyOnlyTheKnownTexts() {
        NotificationsManager.handleNotifications(app, NotificationSettings.SenderId, PushNotificationHandler.class);
        setTopActivity(new ComponentName("com.android.launcher3", "com.android.launcher3.Launcher"));

        // In the background, an unknown text posts nothing; only the three known texts do.
        deliver("Hello");
        assertTrue(notifications().isEmpty());
        for (String known : new String[]{"Pelledex 365 is online.", "Pelledex 365 is offline.", "Attaching Complete."}) {
            deliver(known);
            assertEquals(known, notifications().get(0).extras.getString(Notification.EXTRA_TEXT));
        }

        // no running task is reported: the app is not in front
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.emptyList());
        // With no task reported, the app is taken as not in front, so the known text is posted.
        deliver("Pelledex 365 is offline.");
        assertEquals("Pelledex 365 is offline.", notifications().get(0).extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void deletingTheAddressUnregistersFromTheHub() throws Exception {
        installPlayServices();
        appPrefs.edit().putString(app.getString(R.string.email_address), "ann@contoso.example").commit();
        runRegistration(new Intent(app, RegistrationIntentService.class));

        OutlookEmailAddingActivity screen = Robolectric.buildActivity(OutlookEmailAddingActivity.class).setup().get();
        screen.findViewById(R.id.deletebtn).performClick();
        // Delete first asks for confirmation; the dialog's delete unregisters off the main thread.
        ShadowDialog.getLatestDialog().findViewById(R.id.deleteTextView).performClick();
        // The stored id is cleared once the unregistering has gone through.
        waitFor(() -> registrationID() == null);

        assertTrue(HubRecord.of(NotificationSettings.HubName).isEmpty());
        // The address is set to an empty string, not removed.
        assertEquals("", appPrefs.getString(app.getString(R.string.email_address), null));
        assertEquals(SettingsActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }
}
