/*
 * Callback that reports whether a user is available, as a boolean.
 */
package com.pelledex.pelledex365.callBacks;

public interface UserAvailabilityListener {
    public void onUserAvailable(boolean isAvailable);
}
