/*
 * Stand-in for the Azure Notifications library (com.microsoft.windowsazure.notifications), which
 * is not served here: handleNotifications registers, on the application context, a receiver for
 * "com.google.android.c2dm.intent.RECEIVE" broadcasts (as a device's GCM delivers push messages)
 * that makes a new instance of the handler class and passes it the message extras.
 */
package com.microsoft.windowsazure.notifications;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

public class NotificationsManager {

    private static final String TAG = "NotificationsManager";
    private static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";

    private static Context sReceiverContext;
    private static BroadcastReceiver sReceiver;

    /**
     * Starts handling push messages with a new instance of handlerClass per message. A later call
     * replaces the receiver of an earlier one, so every message is handled once. The sender id
     * is the GCM project that sends the messages; no GCM is reached here.
     */
    public static void handleNotifications(Context context, String senderId,
                                           final Class<? extends NotificationsHandler> handlerClass) {
        Context appContext = context.getApplicationContext();
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Bundle extras = intent.getExtras();
                if (extras == null) {
                    extras = new Bundle();
                }
                NotificationsHandler handler;
                try {
                    handler = handlerClass.getDeclaredConstructor().newInstance();
                } catch (Exception e) {
                    Log.e(TAG, "Cannot create " + handlerClass.getName(), e);
                    return;
                }
                handler.onReceive(context, extras);
            }
        };
        synchronized (NotificationsManager.class) {
            if (sReceiver != null) {
                try {
                    sReceiverContext.unregisterReceiver(sReceiver);
                } catch (IllegalArgumentException e) {
                    // Already gone with the context it was registered on.
                }
            }
            IntentFilter filter = new IntentFilter(ACTION_RECEIVE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                // The messages come from another app (Play services), so the receiver is exported.
                appContext.registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED);
            } else {
                appContext.registerReceiver(receiver, filter);
            }
            sReceiverContext = appContext;
            sReceiver = receiver;
        }
    }
}
