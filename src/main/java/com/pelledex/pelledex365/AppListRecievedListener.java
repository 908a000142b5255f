/*
 * Two callbacks: one signals that the list arrived, the other carries an error message string.
 */
package com.pelledex.pelledex365;

/**
 * Call back interface used when the list of third party apps has been
 * retrieved, or when retrieving it failed.
 */
interface AppListRecievedListener {

    void onAppsListRecieval();

    void onErrorResponse(String errorMessage);
}
