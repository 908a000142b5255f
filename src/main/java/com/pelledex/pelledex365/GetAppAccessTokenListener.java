/*
 * Callback pair that reports either a received access token or an error message.
 */
package com.pelledex.pelledex365;

interface GetAppAccessTokenListener {
    void onErrorResponse ( String errorMessage );
    void onAccessTokenReceive ( String token     );
}
