/*
 * Callback that delivers either an error string or the isGwFrontAppActive flag.
 */
package com.pelledex.pelledex365.callBacks;

public interface ThirdPartyAppPermissionListener {
	public void onErrorResponse(String error);
	public void onThirdPartyAppPermissionRecieved(Boolean isGwFrontAppActive);
}
