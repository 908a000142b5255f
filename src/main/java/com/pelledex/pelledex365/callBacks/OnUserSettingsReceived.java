/*
 * Callback with separate success and error methods for a user-settings response.
 */
package com.pelledex.pelledex365.callBacks;

	public interface OnUserSettingsReceived {
		public void onUserResponse();
		public void onErrorResponse();
	}
