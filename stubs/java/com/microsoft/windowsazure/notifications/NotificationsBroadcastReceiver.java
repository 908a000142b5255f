/*
 * Stand-in for the Azure Notifications library (com.microsoft.windowsazure.notifications), which
 * is not served here: the receiver the app's manifest declares for
 * "com.google.android.c2dm.intent.RECEIVE" broadcasts (as a device's GCM delivers push messages).
 * It passes the message extras to a new instance of the handler class NotificationsManager kept.
 */
package com.microsoft.windowsazure.notifications;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;

public class NotificationsBroadcastReceiver extends BroadcastReceiver {

    private static final String TAG = "NotificationsReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        String handlerClass = PreferenceManager.getDefaultSharedPreferences(context)
                .getString(NotificationsManager.HANDLER_CLASS, null);
        if (handlerClass == null) {
            return;
        }
        NotificationsHandler handler;
        try {
            handler = (NotificationsHandler) Class.forName(handlerClass).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            Log.e(TAG, "Cannot create " + handlerClass, e);
            return;
        }
        Bundle extras = intent.getExtras();
        handler.onReceive(context, extras == null ? new Bundle() : extras);
    }
}
