/*
 * Callback that delivers menu items as a string-keyed map of untyped values.
 */
package com.pelledex.pelledex365.callBacks;

import java.util.Map;

	public interface GetMenuItemsListener {
		public void OnMenuItemsReceive(Map<String,Object> menuItems);
	}
