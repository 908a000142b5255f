package com.pelledex.pelledex365.callBacks;

/**
 * The created PDF is handed over as a path string, not as file contents.
 */
public interface GetCreatedPDFListener {
    public void onPDFReceive(String path);
}
