package com.ralnoro.solutions.casemgmt.web.menu;

import com.ralnoro.fsd.shared.web.util.PageIncludes;

import javax.servlet.http.HttpServletRequest;

/**
 * Grid cells opening the popup menu of their row's entity.
 */
public final class PopupMenuCellRenderer {
	/**
	 * Static helpers only.
	 */
	private PopupMenuCellRenderer() {
	}

	/** Includes the popup menu script in the page. */
	public static void addPageIncludes(HttpServletRequest request) {
		// Call while building a page whose grid cells open popup menus.
		PageIncludes.getPageIncludes(request).includeJavaScript("/shared/PopupMenu.js");
	}
}
