/*
 * Registers the device for hub pushes on IntentService's worker thread, using the user email as
 * the tag. It reads the email from the app's named preference file and fetches a GCM token with
 * NotificationSettings.SenderId. It registers only when no "registrationID" is cached in the
 * default shared preferences, then caches the returned id so later runs skip registration.
 */
package com.pelledex.pelledex365;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.android.gms.iid.InstanceID;
import com.microsoft.windowsazure.messaging.NotificationHub;

/**
 * This class registers the device with the Microsoft Azure NotificationHubs to receive push notifications.
 */
public class RegistrationIntentService extends IntentService {

    private static final String TAG = "RegIntentService";

    private NotificationHub hub;

    public RegistrationIntentService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);


        SharedPreferences prefManager = getApplicationContext().getSharedPreferences(getString(R.string.pref_file_name), Context.MODE_PRIVATE);
        // "No email" is the sentinel for an unset address; registration is skipped while it is
        // present.
        String email = prefManager.getString(getString(R.string.email_address), "No email");




        try {
            InstanceID instanceID = InstanceID.getInstance(this);
            // Any exception from the token fetch or from register lands in the catch, and in that
            // case no id is cached.
            String token = instanceID.getToken(NotificationSettings.SenderId, "GCM");
            Log.i(TAG, "Got GCM Registration Token");

            if (!email.equals("No email")) {

                String regID = sharedPreferences.getString("registrationID", null);

                // The cached id is kept per device, not per email: once it is stored, a different
                // email in preferences does not lead to a new registration.
                if (regID == null) {


                    NotificationHub hub = new NotificationHub(NotificationSettings.HubName,
                            NotificationSettings.HubListenConnectionString, this);
                    Log.i(TAG, "Attempting to register with NH using token");
                    regID = hub.register(token, email).getRegistrationId();

                    Log.i(TAG, "Registered Successfully - RegId : " + regID);


                    // apply() writes in the background; the id is stored only after register has
                    // returned without throwing.
                    sharedPreferences.edit().putString("registrationID", regID).apply();

                } else {
                    String message = "Previously Registered Successfully - RegId : " + regID;

                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Failed to complete token refresh", e);

        }




        // If monitoring is required, Do it here:

        if (CaptureActivity.isVisible) {


        }
    }


}
