/*
 * Stand-in for Google Play services' Instance ID (com.google.android.gms.iid), which is not served
 * here: no Play services are reached; the push token for a sender and scope is made once per app
 * install and kept in the app's SharedPreferences, so the same token is returned until the app's
 * data is cleared.
 */
package com.google.android.gms.iid;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;
import java.util.UUID;

public class InstanceID {

    private static final String PREFS_NAME = "com.google.android.gms.iid.InstanceID";
    private static final String KEY_TOKEN = "token|";

    private final SharedPreferences mPreferences;

    private InstanceID(Context context) {
        mPreferences = context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static InstanceID getInstance(Context context) {
        return new InstanceID(context);
    }

    /** The token that lets authorizedEntity (a GCM sender id) send to this install in scope. */
    public String getToken(String authorizedEntity, String scope) throws IOException {
        // This stub never throws the IOException it declares, unlike the library's getToken, which
        // throws when the token cannot be fetched.
        String key = KEY_TOKEN + authorizedEntity + "|" + scope;
        synchronized (InstanceID.class) {
            String token = mPreferences.getString(key, null);
            if (token == null) {
                token = UUID.randomUUID().toString().replace("-", "") + ":"
                        + UUID.randomUUID().toString().replace("-", "");
                mPreferences.edit().putString(key, token).commit();
            }
            return token;
        }
    }
}
