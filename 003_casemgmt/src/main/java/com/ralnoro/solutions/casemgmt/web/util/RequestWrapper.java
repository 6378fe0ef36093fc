package com.ralnoro.solutions.casemgmt.web.util;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

/**
 * Wraps each request when the system property <code>casemgmt.requestWrapper</code> is true.
 */
public class RequestWrapper extends HttpServletRequestWrapper {
	public RequestWrapper(HttpServletRequest request) {
		super(request);
	}

	public static boolean isEnabled() {
		// Boolean.getBoolean reads the system property; when it is absent or not "true" in any
		// case, the result is false.
		return Boolean.getBoolean("casemgmt.requestWrapper");
	}
}
