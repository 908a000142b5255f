package com.pelledex.pelledex365.entity;

import java.io.Serializable;

/**
 * Reference Value object contains single value  details
 */
public class ReferenceValue implements Serializable {
	/** value ID */
	public int id;
	/** value itself */
	public String value;
	/** default value */
	public boolean isDefault;

	/**
	 * Fields stay public and are read directly, e.g. by Index.getRefValueId.
	 */
	public ReferenceValue(int id, String value, boolean isDefault) {
		this.id = id;
		this.value = value;
		this.isDefault = isDefault;

	}
}
