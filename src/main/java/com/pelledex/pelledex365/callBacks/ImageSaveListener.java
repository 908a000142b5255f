/*
 * No-argument callback signalling that an image save has finished.
 */
package com.pelledex.pelledex365.callBacks;

public interface ImageSaveListener {
	public void onImageSaveCompleted();
}
