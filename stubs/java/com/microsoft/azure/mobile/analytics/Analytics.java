/*
 * Stand-in for the Mobile Center Analytics library (com.microsoft.azure.mobile.analytics), which is
 * not served here: no service is reached; every tracked event is recorded, in order, with a copy of
 * its properties, and getTrackedEvents reads them back.
 */
package com.microsoft.azure.mobile.analytics;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Analytics {

    private static final List<Map.Entry<String, Map<String, String>>> sEvents = new ArrayList<>();

    public static void trackEvent(String name, Map<String, String> properties) {
        Map<String, String> copy = properties == null
                ? Collections.<String, String>emptyMap()
                : Collections.unmodifiableMap(new LinkedHashMap<>(properties));
        synchronized (sEvents) {
            sEvents.add(new AbstractMap.SimpleImmutableEntry<>(name, copy));
        }
    }

    /** The events tracked so far, oldest first: event name -> its properties. */
    public static List<Map.Entry<String, Map<String, String>>> getTrackedEvents() {
        // The library's Analytics has no such read-back method.
        synchronized (sEvents) {
            return new ArrayList<>(sEvents);
        }
    }
}
