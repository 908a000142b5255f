/*
 * Checks, under Robolectric, that the launch screen opens the capture screen on its own and then
 * finishes.
 */
package com.pelledex.pelledex365;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LaunchActivityTest {

    @Test
    public void logoAnimationThenOpensCaptureScreen() {
        LaunchActivity activity = Robolectric.buildActivity(LaunchActivity.class).setup().get();

        // Runs every main-looper task due within five seconds, so the launch screen's delayed work
        // has run before the checks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(CaptureActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }
}
