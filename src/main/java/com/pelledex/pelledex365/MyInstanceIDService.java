/*
 * Reacts to an instance-ID token refresh from Google Play services. It logs the refresh and starts
 * RegistrationIntentService with an empty intent; no token is passed along.
 */
package com.pelledex.pelledex365;

import android.content.Intent;
import android.util.Log;

import com.google.android.gms.iid.InstanceIDListenerService;

public class MyInstanceIDService extends InstanceIDListenerService {

    private static final String TAG = "MyInstanceIDService";


    @Override
    public void onTokenRefresh ( ) {
        Log.i(TAG, "Refreshing GCM Registration Token");


        Intent intent = new Intent(this, RegistrationIntentService.class);
        startService(intent);
    }
}
