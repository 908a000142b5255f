/*
 * Callback with a success method and an error method for a direct upload response.
 */
package com.pelledex.pelledex365.callBacks;

	public interface OnDirectUploadToPelledexResponse {
		public void onDirectUploadToPelledexResponseRecieve();
		public void onErrorResponseRecieve();
	}
