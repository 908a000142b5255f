/*
 * Callback pair that reports either a received login URL string or an error message.
 */
package com.pelledex.pelledex365;

interface GetAppLoginURLListener {
    void onErrorResponse ( String errorMessage );
    void onURLReceive ( String URL );
}
