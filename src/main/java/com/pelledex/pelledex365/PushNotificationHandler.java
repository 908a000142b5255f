/*
 * Turns each hub push into an in-app broadcast, a system notification, or both, depending on
 * whether the app's own package owns the top running task. onReceive reads the "message" extra and
 * looks up the single most recent running task. When that task belongs to
 * com.pelledex.pelledex365, it forwards the text as extra "m" to the receiver nested in
 * PreviewViewPager; otherwise the text goes straight to sendNotification. sendNotification reads
 * the Context that onReceive stored in ctx, so it only works after that assignment.
 */
package com.pelledex.pelledex365;

import android.app.ActivityManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.microsoft.windowsazure.notifications.NotificationsHandler;

import java.util.List;

/**
 * This class handles push notifications that are received from the Microsoft Azure NotificationHub.
 */
public class PushNotificationHandler extends NotificationsHandler {

    /**
     * Set by onReceive on each push; sendNotification builds its intent, service lookup and
     * builder from it.
     */
    Context ctx;
    /**
     * Every notification is posted under this one id, so a new message replaces the one already
     * shown instead of stacking.
     */
    public static final int NOTIFICATION_ID = 1;
    private NotificationManager mNotificationManager;
    NotificationCompat.Builder builder;
    PreviewViewPager previewViewPager;


    /**
     * @param context
     * @param bundle
     * Handles messages received from the NotificationHub.
     */
    @Override
    public void onReceive(Context context, Bundle bundle) {
        ctx = context;
        // Null when the push carries no "message" key; the equality checks below test for null
        // before comparing.
        String nhMessage = bundle.getString("message");

        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);

        // get the info from the currently running task
        List< ActivityManager.RunningTaskInfo > taskInfo = activityManager.getRunningTasks(1);

        // No running task means the app is not in front
        String s = "";
        // With an empty list s stays "", which fails the package check, so the message is sent
        // only as a notification.
        if (!taskInfo.isEmpty()) {
            Log.d("current task :", "CURRENT Activity ::"
                    + taskInfo.get(0).topActivity.getClassName());
            s = taskInfo.get(0).topActivity.getPackageName();
        }

        // Foreground case: the app's screens get the message by broadcast, and only "Attaching
        // Complete." also raises a system notification.
        if(s.equalsIgnoreCase("com.pelledex.pelledex365")){

            //Activate BroadCastReceiver
            Intent intent = new Intent(context, PreviewViewPager.OutlookPluginOnlineStatusReceiver.class);
            intent.putExtra("m", nhMessage);
            context.sendBroadcast(intent);


            if(nhMessage != null && nhMessage.equals("Attaching Complete.")) {
                sendNotification(nhMessage);
            }
        }else{
            sendNotification(nhMessage);
        }


    }

    private void sendNotification(String msg) {

        // Only these three exact strings are shown; null or any other text is dropped silently, so
        // a message differing by one character never appears.
        if(msg != null && (msg.equals("Pelledex 365 is online.") || msg.equals("Pelledex 365 is offline.") || msg.equals("Attaching Complete.")))
        {
            Intent intent = new Intent( ctx, CaptureActivity.class );
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            mNotificationManager = (NotificationManager) ctx
                    .getSystemService(Context.NOTIFICATION_SERVICE);

            // FLAG_ONE_SHOT lets this PendingIntent be sent once, so one tap opens CaptureActivity
            // with CLEAR_TOP.
            PendingIntent contentIntent = PendingIntent
                    .getActivity(ctx, 0, intent, PendingIntent.FLAG_ONE_SHOT );

            Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

            NotificationCompat.Builder mBuilder =
                    new NotificationCompat.Builder( ctx )
                            .setSmallIcon( R.mipmap.pelledex_365_logo )
                            .setContentTitle("Pelledex 365")
                            .setStyle(new NotificationCompat.BigTextStyle()
                                    .bigText(msg))
                            .setSound(soundUri)
                            .setContentText(msg);

            mBuilder.setContentIntent(contentIntent);
            mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());


        }
    }


}
