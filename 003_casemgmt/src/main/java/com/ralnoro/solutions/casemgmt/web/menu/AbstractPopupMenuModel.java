package com.ralnoro.solutions.casemgmt.web.menu;

import com.ralnoro.solutions.cpb.menu.MenuItem;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

/**
 * A popup menu model; its items may be split into groups by separators.
 */
public abstract class AbstractPopupMenuModel implements PopupMenuModel {
	/** The id of a separator item: a line between groups of items, with no label or URL. */
	public static final String SEPARATOR_ID = "separator";

	/**
	 * Builds the items for the entity with this key; separators may sit between groups.
	 */
	public abstract List<MenuItem> getModel(HttpServletRequest request, String key);

	/**
	 * All separators share SEPARATOR_ID, so only the id marks an item as a separator.
	 */
	protected MenuItem createSeparatorPopupMenuItem() {
		return new MenuItem(SEPARATOR_ID, null, null);
	}
}
