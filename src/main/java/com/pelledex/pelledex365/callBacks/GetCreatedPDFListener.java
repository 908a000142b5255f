package com.pelledex.pelledex365.callBacks;

/**
 * The created PDF is handed over as its base64-encoded contents, not as a path.
 */
public interface GetCreatedPDFListener {
    public void onPDFReceive(String pdfStringEncoded);
}
