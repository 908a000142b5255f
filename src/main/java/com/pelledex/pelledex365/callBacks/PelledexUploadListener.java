/*
 * No-argument callback signalling that an upload has completed.
 */
package com.pelledex.pelledex365.callBacks;

public interface PelledexUploadListener {
	public void onPelledexUploadCompleted();

}
