/*
 * Static helpers that share no state: each takes what the caller passes, asks a system service or
 * the content resolver, and returns at once. runOnUiThread only queues work on the main looper,
 * and CreateJsonListener is a bare callback type.
 */
package com.pelledex.pelledex365.utils;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

/**
 * Small helpers shared by the screens: network state, whether the app has gone to the
 * background, loading a bitmap from a uri, and posting to the main thread.
 */
public class Utils {

    /**
     * True only when there is an active network and it is connected.
     */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo gives null when no network is active, so the null check must come
        // before isConnected; a network that is still connecting gives false.
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    /**
     * True when the top activity of the running task belongs to another package, i.e. the user
     * has left this app. With no running task it answers false.
     */
    public static boolean isApplicationSentToBackground(Context context) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Asking for at most one task limits the check to the front task, the one on screen.
        List<ActivityManager.RunningTaskInfo> tasks = activityManager.getRunningTasks(1);
        if (tasks != null && !tasks.isEmpty()) {
            ComponentName topActivity = tasks.get(0).topActivity;
            // Comparing package names means any activity of this app on top counts as foreground,
            // whatever its class.
            if (topActivity != null && !topActivity.getPackageName().equals(context.getPackageName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Decodes the full-size image behind the uri through the content resolver. A missing file
     * throws FileNotFoundException; data that is not an image gives null.
     */
    public static Bitmap getBitmap(Context context, Uri uri) throws IOException {
        InputStream inputStream = context.getContentResolver().openInputStream(uri);
        // The finally block releases the stream whether decoding succeeds, returns null or throws.
        try {
            return BitmapFactory.decodeStream(inputStream);
        } finally {
            inputStream.close();
        }
    }

    /**
     * Always posts, so the runnable runs later on the main thread, even if called from it.
     */
    public static void runOnUiThread(Runnable runnable){
        // A Handler on the main looper is made on every call; post appends the runnable to the
        // main queue instead of running it inline.
        final Handler UIHandler = new Handler(Looper.getMainLooper());
        UIHandler.post(runnable);
    }

    /**
     * Callback with no arguments: the implementer learns only that the JSON work has finished.
     */
    public interface CreateJsonListener{
        void onjsonCreated();
    }
}
