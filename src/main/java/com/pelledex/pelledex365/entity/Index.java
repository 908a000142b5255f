package com.pelledex.pelledex365.entity;

import android.support.annotation.NonNull;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Index object contains single index value details
 * index can have list of values for one index
 * Index can have sub indexes
 */
public class Index implements Comparable<Index>, Serializable {
	public boolean isSelected;
	public String name;
	public boolean isSuperIndex;
	public int superIndexID;
	/** possible values */
	public List<ReferenceValue> referenceValues;
	/** index ID  */
	public int id;
	/** index length */
	public int length;
	/** index SubType ID */
	public int type;
	public String defaultValue;
	public int childID;
	public boolean isInherited;
	/** index isMandatory value */
	public boolean isMandatory;
	public boolean isTextPredictionOn;
	public int displayOrder;

	/**
	 * Index
	 */
	public Index(int indexID, String name, int subtypeID, int length, boolean isMandatory, boolean isInherited, int displayOrder, boolean isSuperIndex, int superIndexID, String defaultValue, boolean isTextPredictionOn) {
		// childID and referenceValues are not set here. referenceValues stays null until
		// setRefData is called.
		this.id = indexID;
		this.name = name;
		this.type = subtypeID;
		this.defaultValue = defaultValue;
		this.length = length;
		this.isInherited = isInherited;
		this.isSuperIndex = isSuperIndex;
		this.superIndexID = superIndexID;
		this.isMandatory = isMandatory;
		this.isTextPredictionOn = isTextPredictionOn;
		this.displayOrder = displayOrder;
		isSelected = false;
	}

	@Override
	public int compareTo(@NonNull Index anotherIndex) {
		// Sorts in descending displayOrder. For example, with 5 and 2 this gives 2 - 5 = -3, so
		// the index with 5 comes first.
		return anotherIndex.displayOrder - this.displayOrder;
	}

	/**
	 * set child id for Index
	 *
	 * @param childID - id
	 */
	public void setChildID(int childID) {
		this.childID = childID;
	}

	/**
	 * Index name
	 *
	 * @return indexName - Name of the Index
	 */
	public String getIndexName() {
		return name;
	}

	/**
	 * Set Reference data
	 *
	 * @param refData - List of reference values
	 */
	public void setRefData(List<ReferenceValue> refData) {
		referenceValues = refData;

	}

	/**
	 * Returns List of Reference values
	 *
	 * @return referenceValues - List of Reference Values
	 */
	public List<ReferenceValue> getRefData() {
		return referenceValues;
	}

	/**
	 * check given index exist in doc type
	 *
	 * @param indices   - all doc type indices
	 * @param indexName - given index name
	 * @return boolean
	 */
	public static boolean isIndex(List<Index> indices, String indexName) {
		// Exact, case-sensitive name match. A null indexName matches an index whose name is null.
		List<String> indexNames = new ArrayList<>();
		for (int i = 0; i < indices.size(); i++) {
			indexNames.add(indices.get(i).name);
		}
		if (indexNames.contains(indexName)) {
			return true;
		}
		return false;
	}

	/**
	 * returns index which matches given name
	 *
	 * @param indexName - given index name
	 * @return last matching index in indices else null
	 */
	public static Index getIndexByName(List<Index> indices, String indexName) {
		// Keeps scanning after a hit, so with duplicate names the last one wins. A null indexName
		// throws NullPointerException.
		Index currentindex = null;
		for (Index index : indices) {
			if (indexName.equals(index.name)) {
				currentindex = index;
			}
		}
		return currentindex;
	}

	/**
	 * returns index which matches given id
	 *
	 * @param indexID - index id
	 * @return last matching index else null
	 */
	public static Index getIndexByID(List<Index> indices, int indexID) {
		// With duplicate ids the last match in the list is returned.
		Index currentindex = null;
		for (Index index : indices) {
			if (indexID == index.id) {
				currentindex = index;
			}
		}
		return currentindex;
	}

	/**
	 * returns refvalue id which matches given string refdata
	 *
	 * @param refvalue - refvalue
	 * @return reference value id, 0 if none matches
	 */
	public static int getRefValueId(Index index, String refvalue) {
		// Returns 0 when nothing matches, and the last id when values repeat. Throws
		// NullPointerException if the index has no referenceValues or refvalue is null.
		int refid = 0;
		for (ReferenceValue refval : index.referenceValues) {
			if (refvalue.equals(refval.value)) {
				refid = refval.id;
			}
		}
		return refid;
	}

}
