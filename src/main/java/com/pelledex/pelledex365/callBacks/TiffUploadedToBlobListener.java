package com.pelledex.pelledex365.callBacks;

import java.util.List;

/**
 * Fires once with every uploaded file name, plus the folder URI and folder name.
 */
public interface TiffUploadedToBlobListener {
	public void onAllTiffUploadedToBlob(String blobfolderUri,String foldername,
			List<String> fileNameList);
}
