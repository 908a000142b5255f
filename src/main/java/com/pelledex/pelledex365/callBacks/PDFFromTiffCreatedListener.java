/*
 * No-argument callback signalling that a PDF built from TIFF input is ready.
 */
package com.pelledex.pelledex365.callBacks;

public interface PDFFromTiffCreatedListener {
	public void onPDFFromTiffCreated();
}
