/*
 * Stand-in for the Azure Notification Hubs client library (com.microsoft.windowsazure.messaging),
 * which is not served here. No hub is reached: the registrations of every hub are kept in memory,
 * in REGISTRATIONS (hub name -> registration id -> Registration holding the push token and tags),
 * where they can be observed. As a device does, this hub remembers the id of its own registration
 * in the app's SharedPreferences, so that register updates it and unregister removes it.
 */
package com.microsoft.windowsazure.messaging;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public class NotificationHub {

    /** Hub name -> registration id -> registration. Guarded by itself. */
    static final Map<String, Map<String, Registration>> REGISTRATIONS = new LinkedHashMap<>();

    private static final String PREFS_NAME = "com.microsoft.windowsazure.messaging.NotificationHub";
    private static final String KEY_REGISTRATION_ID = "registrationId:";

    private final String mHubName;
    private final SharedPreferences mPreferences;

    /** No hub is contacted here, so the connection string is not used. */
    public NotificationHub(String notificationHubPath, String connectionString, Context context) {
        mHubName = notificationHubPath;
        mPreferences = context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Registers the push token with the given tags. A registration this device already holds in
     * the hub is updated under its id; otherwise a new id is made.
     */
    public Registration register(String pnsHandle, String... tags) throws Exception {
        // Here register never throws the Exception it declares, unlike the library, whose calls to
        // the hub throw when they fail.
        synchronized (REGISTRATIONS) {
            Map<String, Registration> hubRegistrations = REGISTRATIONS.get(mHubName);
            if (hubRegistrations == null) {
                hubRegistrations = new LinkedHashMap<>();
                REGISTRATIONS.put(mHubName, hubRegistrations);
            }
            String registrationId = mPreferences.getString(KEY_REGISTRATION_ID + mHubName, null);
            if (registrationId == null || !hubRegistrations.containsKey(registrationId)) {
                registrationId = UUID.randomUUID().toString();
            }
            Registration registration = new Registration(registrationId, pnsHandle, tags);
            hubRegistrations.put(registrationId, registration);
            mPreferences.edit().putString(KEY_REGISTRATION_ID + mHubName, registrationId).commit();
            return registration;
        }
    }

    /** Removes this device's registration from the hub, if it holds one. */
    public void unregister() throws Exception {
        synchronized (REGISTRATIONS) {
            String registrationId = mPreferences.getString(KEY_REGISTRATION_ID + mHubName, null);
            if (registrationId == null) {
                return;
            }
            Map<String, Registration> hubRegistrations = REGISTRATIONS.get(mHubName);
            if (hubRegistrations != null) {
                hubRegistrations.remove(registrationId);
            }
            mPreferences.edit().remove(KEY_REGISTRATION_ID + mHubName).commit();
        }
    }
}
