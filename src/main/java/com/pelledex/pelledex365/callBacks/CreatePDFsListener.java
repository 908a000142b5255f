/*
 * No-argument callback signalling that PDF creation has finished.
 */
package com.pelledex.pelledex365.callBacks;

public interface CreatePDFsListener  {
	public void onPDFsCreated();
}
