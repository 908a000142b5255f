package com.pelledex.pelledex365.callBacks;

import java.util.List;

/**
 * Fires once every TIFF is uploaded, with the blob names and the file names each joined by
 * commas, plus the blob names as a list.
 */
public interface TiffUploadedToBlobListener {
	public void onAllTiffUploadedToBlob(String blobNames,String fileNames,
			List<String> blobNamesList);
}
