/*
 * Callback delivering reference data as two lists, one of keys and one of ReferenceValue entries.
 */
package com.pelledex.pelledex365.callBacks;

import com.pelledex.pelledex365.entity.ReferenceValue;

import java.util.List;

public interface GetReferenceDataListener {
    public void onReferenceDataReceive(List<String> referenceKeys,List<ReferenceValue> referenceValue);
}
