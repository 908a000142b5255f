/*
 * Stand-in for the Azure Notifications library (com.microsoft.windowsazure.notifications), which
 * is not served here: handleNotifications keeps the handler class in the app's SharedPreferences,
 * where NotificationsBroadcastReceiver (declared in the app's manifest) finds it for every push
 * message, also after the app was started again.
 */
package com.microsoft.windowsazure.notifications;

import android.content.Context;
import android.preference.PreferenceManager;

public class NotificationsManager {

    static final String HANDLER_CLASS = "com.microsoft.windowsazure.notifications.handlerClass";

    /**
     * Starts handling push messages with a new instance of handlerClass per message; a later call
     * replaces the class of an earlier one. The sender id is the GCM project that sends the
     * messages; no GCM is reached here.
     */
    public static void handleNotifications(Context context, String senderId,
                                           Class<? extends NotificationsHandler> handlerClass) {
        // The handler's onRegistered is never called here, unlike the library, which calls it once
        // registration with GCM succeeds.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString(HANDLER_CLASS, handlerClass.getName()).commit();
    }
}
