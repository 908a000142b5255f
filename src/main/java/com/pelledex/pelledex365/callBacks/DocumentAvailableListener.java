/*
 * Callback that delivers a list of Document entities once they are available.
 */
package com.pelledex.pelledex365.callBacks;

import com.pelledex.pelledex365.entity.Document;

import java.util.List;

public interface DocumentAvailableListener {
	public void onDocumentAvailable(List<Document> doc);
}
