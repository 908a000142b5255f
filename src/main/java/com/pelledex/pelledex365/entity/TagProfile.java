package com.pelledex.pelledex365.entity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Tag profile object contains single tagProfile details
 * one tagprofile contains only one library
 */
public class TagProfile implements Serializable {
	/**
	 * is Tag profile selected for tagprofile
	 */
	public Boolean isSelected;
	String id;
	String name;
	String libraryId;
	String libraryName;
	String color;
	int index;
	/**
	 * The default flag is held as text and returned unchanged by getIsDefault.
	 */
	String isDefault;

	/**
	 * Leaves isSelected null, unlike the other constructor, which sets it to false.
	 */
	public TagProfile() {
	}

	public TagProfile(String id, String name, String libraryId, String libraryName, String color, String isDefault) {
		this.id = id;
		this.name = name;
		this.libraryId = libraryId;
		this.libraryName = libraryName;
		this.color = color;
		this.isDefault = isDefault;
		this.isSelected = false;
	}

	/**
	 * Returns tag profile ID
	 *
	 * @return id - tag profile ID
	 */
	public String getID() {
		return id;
	}

	/**
	 * Returns tag profile Name
	 *
	 * @return name- name of the tagprofile
	 */
	public String getName() {
		return name;
	}

	/**
	 * Returns tag profile library ID
	 *
	 * @return libraryId - libraryId
	 */
	public String getLibID() {
		return libraryId;
	}

	/**
	 * Returns tag profile library Name
	 *
	 * @return libraryName- libraryname
	 */
	public String getLibraryName() {
		return libraryName;
	}

	/**
	 * Returns tag profile color
	 *
	 * @return color- color
	 */
	public String getColor() {
		return color;
	}

	/**
	 * Returns tag profile isdefault
	 *
	 * @return isdefault- isdefault status
	 */
	public String getIsDefault() {
		return isDefault;
	}

	/**
	 * Check is tagprofile exist in list
	 *
	 * @return boolean
	 */
	public static boolean isTagProfile(List<TagProfile> mCurrentTagProfileList, String tagprofileName) {
		// Exact, case-sensitive match on name. A null tagprofileName matches a profile whose name
		// is null.
		List<String> tagProfileNames = new ArrayList<String>();
		for (int i = 0; i < mCurrentTagProfileList.size(); i++) {
			tagProfileNames.add(mCurrentTagProfileList.get(i).name);
		}
		if (tagProfileNames.contains(tagprofileName)) {
			return true;
		}
		return false;
	}

	/**
	 * Check tagprofile exist in given array list
	 *
	 * @param tagprofileName - name
	 * @return tagprofile in mCurrentTagProfileList else null
	 */
	public static TagProfile getTagProfileByName(List<TagProfile> mCurrentTagProfileList, String tagprofileName) {
		for (TagProfile tagprofile : mCurrentTagProfileList) {
			// The first match is returned. A profile with a null name throws NullPointerException
			// here.
			if (tagprofile.getName().equals(tagprofileName))
				return tagprofile;
		}
		return null;
	}

	/**
	 * sorts given list in place by name
	 */
	public static void getSortedList(List<TagProfile> sortTagProfileMenuItemlist) {
		// Sorts the caller's list in place using case-sensitive String.compareTo, so "Zeta" sorts
		// before "alpha". Null names throw NullPointerException.
		Collections.sort(sortTagProfileMenuItemlist, new Comparator<TagProfile>() {
			@Override
			public int compare(TagProfile pojModel1, TagProfile pojModel2) {
				return pojModel1.getName().compareTo(pojModel2.getName());
			}
		});
	}

}
