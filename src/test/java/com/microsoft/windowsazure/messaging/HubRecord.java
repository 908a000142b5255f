/*
 * Lets tests read and empty NotificationHub.REGISTRATIONS, a map from hub name to registrations.
 * Both methods lock that same map so they do not interleave with other code that locks it.
 */
package com.microsoft.windowsazure.messaging;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Reads the stand-in NotificationHub's in-memory record of registrations for the tests. */
public class HubRecord {

    /** Each registration of the hub as "id token tag...". */
    public static List<String> of(String hubName) {
        List<String> registrations = new ArrayList<>();
        synchronized (NotificationHub.REGISTRATIONS) {
            // An unknown hub name gives an empty list, not null.
            Map<String, Registration> hub = NotificationHub.REGISTRATIONS.get(hubName);
            if (hub != null) {
                for (Registration r : hub.values()) {
                    // The tags are joined with spaces, so one tagged registration reads "id token
                    // tag".
                    registrations.add(r.mRegistrationId + " " + r.mPnsHandle + " " + String.join(" ", r.mTags));
                }
            }
        }
        return registrations;
    }

    public static void clear() {
        synchronized (NotificationHub.REGISTRATIONS) {
            NotificationHub.REGISTRATIONS.clear();
        }
    }
}
