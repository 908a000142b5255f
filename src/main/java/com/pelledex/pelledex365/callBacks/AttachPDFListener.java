/*
 * Single no-argument callback signalling that a PDF attach step finished.
 */
package com.pelledex.pelledex365.callBacks;

public interface AttachPDFListener {
	public void onAttachCompleted();
}
