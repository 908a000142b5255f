/*
 * Callback for three outcomes of fetching indexes: a populated list, an empty result, or an error.
 */
package com.pelledex.pelledex365.callBacks;

import com.pelledex.pelledex365.entity.Index;

import java.util.List;

public interface GetIndexesListener {
	public void onIndexesReceive(List<Index> indexArray);
	public void onEmptyIndexListRecieve();
	public void onErrorRecieve();
}
