/*
 * No-argument callback signalling that TIFF generation has finished.
 */
package com.pelledex.pelledex365.callBacks;

public interface TiffGenerateListener {
	public void onTiffGenerated();
}
