/*
 * Runs the app's launch as a launcher would: the local servers are up and camera and storage
 * permissions are already granted. It then builds each screen the previous one started, for at
 * most five hops, and prints the class name of the last screen built.
 */
package com.pelledex.pelledex365;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The app's start under Robolectric, its host here (README: start command): brings up the servers
 * the app calls, runs LaunchActivity as the launcher does, follows the screens it opens and prints
 * the one it lands on.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        // the servers the app calls: Azurite and the stub server (stubs/)
        StubServices.up();
        // a device on which the user has already granted what the capture screen asks for
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.CAMERA,
                android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Activity screen = Robolectric.buildActivity(LaunchActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        // Idling five seconds of looper time also runs delayed posts, so a screen started after a
        // delay is recorded.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        Intent next;
        // The loop stops when a screen starts nothing or after five hops, so screens that keep
        // starting each other cannot loop forever.
        for (int i = 0; i < 5 && (next = shadowOf(screen).getNextStartedActivity()) != null; i++) {
            // The class is loaded by the name in the intent's component.
            Class<? extends Activity> cls = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            screen = Robolectric.buildActivity(cls, next).setup().get();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        }
        System.out.println("Pelledex 365 started: the screen shown is " + screen.getClass().getSimpleName());
    }
}
