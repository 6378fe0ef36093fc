package com.ralnoro.solutions.casemgmt.cpb.util;

import javax.servlet.http.HttpServletRequest;

/**
 * Helpers of the application's screen components.
 */
public final class ComponentUtil {
	/** The parameter (and session attribute) naming the tabs selected on the page. */
	public static final String ACTIVE_TABS = "activeTabs";

	private ComponentUtil() {
	}

	/** Keeps the tab selections posted with the page in the session, so a reload shows the same tabs. */
	public static void setActiveTabsInSession(HttpServletRequest request) {
		String activeTabs = request.getParameter(ACTIVE_TABS);
		if (activeTabs != null) {
			request.getSession().setAttribute(ACTIVE_TABS, activeTabs);
		}
	}
}
