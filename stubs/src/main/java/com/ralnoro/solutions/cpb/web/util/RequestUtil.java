/* Stand-in for the screen framework: the UI context bound to the current request (a request attribute). */
package com.ralnoro.solutions.cpb.web.util;

import com.ralnoro.solutions.cpb.web.runtime.WebUIContext;

import javax.servlet.http.HttpServletRequest;

public final class RequestUtil {
	private static final String UI_CONTEXT_KEY = "cpb_requestUIContext";

	private RequestUtil() {
	}

	public static WebUIContext getUIContextIfExists(HttpServletRequest request) {
		return (WebUIContext) request.getAttribute(UI_CONTEXT_KEY);
	}

	public static void setUIContext(WebUIContext uiContext, HttpServletRequest request) {
		request.setAttribute(UI_CONTEXT_KEY, uiContext);
	}

	public static void clearUIContext(HttpServletRequest request) {
		request.removeAttribute(UI_CONTEXT_KEY);
	}
}
