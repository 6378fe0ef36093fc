package com.ralnoro.solutions.casemgmt.web.util;

import javax.servlet.http.HttpServletRequest;

/**
 * Tells the layout page where the web document of the request goes (the request attribute
 * <code>webDocDirective</code>).
 */
public final class WebDocHelper {
	public static final String ATTRIBUTE_NAME = "webDocDirective";

	private WebDocHelper() {
	}

	public static void setupWebDoc(String webDocDirective, HttpServletRequest request) {
		// A later call in the same request overwrites the directive; the last one decides where
		// the document goes.
		request.setAttribute(ATTRIBUTE_NAME, webDocDirective);
	}
}
