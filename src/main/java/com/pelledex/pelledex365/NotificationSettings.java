package com.pelledex.pelledex365;

/*
    To receive notifications, the notification needs to be sent through WindowsAzure NotificationHub
    Steps
    1. Register your apps with the Google Cloud Messaging Service
    2. create notification hub on your windows azure account
    3. go to configure tab on your windows azure created notification hub
    4. enter your SenderID in GCM Settings text box and click save button

   The values below need to be copied from windows azure account like this

        SenderId: from the "project number" docked inside the settings gear icon in the google core library
        HubListenConnectionString: from the Windows Azure Portal
        HubName: from the Windows Azure Portal

    DO NOT EVER CHECKIN THIS FILE INTO A PUBLIC REPO
 */
public class NotificationSettings {

    /**
     * These are public, non-final statics, so any code can overwrite them at runtime. The hub name
     * and listen connection string must belong to the same hub.
     */
    public static String HubName = "YOUR_HUB_NAME";
    public static String HubListenConnectionString = "Endpoint=sb://notification-hub.example/;SharedAccessKeyName=DefaultListenSharedAccessSignature;SharedAccessKey=YOUR_SHARED_ACCESS_KEY";

    public static String SenderId = "YOUR_SENDER_ID";

}
