/*
 * No-argument callback signalling that a Skale upload has completed.
 */
package com.pelledex.pelledex365.callBacks;

public interface SendToSkaleResponseListener {
	public void onSkaleUploadCompleted();
}
