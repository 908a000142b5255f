/*
 * Callback reporting that fetching the user finished, with a success flag.
 */
package com.pelledex.pelledex365.callBacks;

public interface OnGetUserCompleteListener {
	public void onGetUserComplete(boolean success);
}
