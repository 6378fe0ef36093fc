package com.ralnoro.solutions.casemgmt.web;

import com.ralnoro.fsd.shared.RequestContext;
import com.ralnoro.fsd.shared.RequestContextHolder;
import com.ralnoro.solutions.casemgmt.i18n.AppProperties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The HTTP request that the current thread serves, for code that is not handed the request.
 */
public class AppRequestContext {

	/**
	 * One instance per thread, kept by AppRequestContextHolder.
	 */
	private HttpServletRequest request;

	/**
	 * Binds the request to this context, and the request with the texts of its locale to the
	 * platform's request context, which the tags read.
	 */
	public void initialize(HttpServletRequest request, HttpServletResponse response) {
		this.request = request;
		// The texts follow the request's locale, so initialize must run before any tag of the
		// request reads the platform context.
		RequestContextHolder.setRequestContext(new RequestContext(request, AppProperties.getBundle(request.getLocale())));
	}

	/**
	 * @return the request, or null before {@link #initialize} or outside a request
	 */
	public HttpServletRequest getRequest() {
		return request;
	}
}
