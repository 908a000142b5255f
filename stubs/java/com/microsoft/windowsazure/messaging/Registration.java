/*
 * Stand-in for the Azure Notification Hubs client library (com.microsoft.windowsazure.messaging),
 * which is not served here: one registration of a device's push token, with its tags, in a
 * NotificationHub.
 */
package com.microsoft.windowsazure.messaging;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class Registration {

    final String mRegistrationId;
    final String mPnsHandle;
    final List<String> mTags;

    Registration(String registrationId, String pnsHandle, String... tags) {
        mRegistrationId = registrationId;
        mPnsHandle = pnsHandle;
        mTags = Collections.unmodifiableList(Arrays.asList(tags.clone()));
    }

    public String getRegistrationId() {
        return mRegistrationId;
    }
}
