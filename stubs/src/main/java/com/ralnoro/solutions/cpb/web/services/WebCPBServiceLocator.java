/* Stand-in for the screen framework: hands out the application's runtime service as a web runtime service. */
package com.ralnoro.solutions.cpb.web.services;

import com.ralnoro.solutions.cpb.services.CPBServiceLocator;
import com.ralnoro.solutions.cpb.web.runtime.WebCPBRuntimeService;

public final class WebCPBServiceLocator {
	private WebCPBServiceLocator() {
	}

	public static WebCPBRuntimeService getCPBRuntimeService() {
		return (WebCPBRuntimeService) CPBServiceLocator.getCPBRuntimeService();
	}
}
