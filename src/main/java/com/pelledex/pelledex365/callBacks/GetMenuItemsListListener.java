/*
 * Callback that delivers a list of MenuItem entities.
 */
package com.pelledex.pelledex365.callBacks;

import com.pelledex.pelledex365.entity.MenuItem;

import java.util.List;

	public interface GetMenuItemsListListener {
		public void OnMenuItemsListReceive(List<MenuItem> menuItems);
	}
