package com.pelledex.pelledex365.entity;

/**
 * MenuItem object contains single menuItem details
 */
public class MenuItem {
	/**
	 * MenuItem ID
	 */
	private int id;
	/**
	 * MenuItem Parent ID
	 */
	private int parentId;
	/**
	 * Client profile ID for MenuItem
	 */
	private int clientprofileId;
	/**
	 * is MenuItem selected
	 */
	public boolean isSelected;
	/**
	 * Document type ID
	 */
	private int documentTypeId;
	/**
	 * Document sub type ID
	 */
	private int documentSubTypeId;
	/**
	 * Menu Item description
	 */
	private String description;
	/**
	 * whether MenuItem needs input
	 */
	private boolean needInput;

	/**
	 * Returns MenuItem ID
	 *
	 * @return menuItemId
	 */
	public int getMenuItemId() {
		return id;
	}

	/**
	 * Returns MenuItem Name
	 *
	 * @return menuItemName - name
	 */
	public String getMenuItemName() {
		// The menu item name is taken from the description field.
		return description;
	}

	/**
	 * Returns MenuItem's Parent ID
	 *
	 * @return parentId
	 */
	public int getParentId() {
		return parentId;
	}

	/**
	 * Returns NeedInput or not
	 *
	 * @return needInput
	 */
	public boolean isNeedInput() {
		return needInput;
	}

	/**
	 * Returns isSelected
	 *
	 * @return isSelected
	 */
	public boolean isSelected() {
		return isSelected;
	}

	/**
	 * Sets NeedInput
	 *
	 * @param needInput
	 */
	public void setNeedInput(Boolean needInput) {
		// needInput is unboxed, so passing null throws NullPointerException.
		this.needInput = needInput;

	}
}
