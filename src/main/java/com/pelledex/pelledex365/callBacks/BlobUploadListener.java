/*
 * Callback reporting a finished blob upload and passing back the resulting skaleFileGUID string.
 */
package com.pelledex.pelledex365.callBacks;

public interface BlobUploadListener {
	public void onBlobUploadCompleted(String skaleFileGUID);
}
