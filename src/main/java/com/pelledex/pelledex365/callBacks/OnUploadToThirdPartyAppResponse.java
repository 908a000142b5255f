/*
 * Callback with separate success and error methods for an upload to a third-party app.
 */
package com.pelledex.pelledex365.callBacks;

	public interface OnUploadToThirdPartyAppResponse {
		public void onUploadToThirdPartyAppResponseRecieve();
		public void onUploadToThirdPartyAppErrorResponseRecieve();
	}
