/* Stand-in for the screen framework: small helpers for pages. */
package com.ralnoro.solutions.cpb.web.util;

import javax.servlet.http.HttpServletRequest;

public final class CPBUtil {
	private CPBUtil() {
	}

	/** A JavaScript variable name for an AMD module: its last path part with other characters than letters, digits, _ and $ turned into _. */
	public static String getAmdModuleVarName(String amdModule) {
		String name = amdModule.substring(amdModule.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9_$]", "_");
		return Character.isDigit(name.charAt(0)) ? "_" + name : name;
	}

	/** The scheme, host, port and context path of the request, for example http://localhost:8080/app. */
	@Deprecated
	public static String getFullContextPath(HttpServletRequest request) {
		return request.getScheme() + "://" + request.getServerName() + ":" + request.getServerPort() + request.getContextPath();
	}
}
