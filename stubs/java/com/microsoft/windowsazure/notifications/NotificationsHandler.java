/*
 * Stand-in for the Azure Notifications library (com.microsoft.windowsazure.notifications), which
 * is not served here: the handler class that NotificationsManager instantiates for every push
 * message the device receives.
 */
package com.microsoft.windowsazure.notifications;

import android.content.Context;
import android.os.Bundle;

public abstract class NotificationsHandler {

    /** Called with the extras of a received push message. */
    public abstract void onReceive(Context context, Bundle bundle);
}
