package com.ralnoro.solutions.casemgmt.web.util;

import javax.servlet.http.HttpServletRequest;

/**
 * Whether an entity page is shown for reading or editing; the <code>viewMode</code> parameter and
 * attribute, read-only by default.
 */
public enum ViewMode {
	EDITABLE, READ_ONLY;

	public static final String PARAMETER = "viewMode";

	public static ViewMode getViewMode(HttpServletRequest request) {
		Object mode = request.getAttribute(PARAMETER);
		// A mode that setViewMode put on the request wins over the URL parameter.
		if (mode instanceof ViewMode) {
			return (ViewMode) mode;
		}
		// Anything but "editable" in any case, including a missing parameter, gives READ_ONLY.
		return EDITABLE.name().equalsIgnoreCase(request.getParameter(PARAMETER)) ? EDITABLE : READ_ONLY;
	}

	public static void setViewMode(ViewMode viewMode, HttpServletRequest request) {
		request.setAttribute(PARAMETER, viewMode);
	}

	public boolean isReadOnly() {
		return this == READ_ONLY;
	}
}
