package com.ralnoro.solutions.casemgmt.web.util;

import com.ralnoro.fsd.shared.util.QueryString;

/**
 * The page a request came from, as the <code>referrer</code> parameter names it: an entity's
 * pointer tag or a list; anything else is {@link #UNKNOWN}.
 */
public enum Referrer {
	CASE, EFILE, INCIDENT, PARTY, RR, CASES, EFILES, INCIDENTS, PARTIES, REPORTS, GENERIC_VIEWER, UNKNOWN;

	public static Referrer getReferrer(QueryString queryString) {
		// A null query string falls through to UNKNOWN, since no name equals null.
		return getReferrer(queryString == null ? null : queryString.getParameter("referrer"));
	}

	/** @return never null */
	public static Referrer getReferrer(String referrer) {
		for (Referrer value : values()) {
			// Case-insensitive: "cases" and "Cases" both give CASES; a null or unknown name gives
			// UNKNOWN.
			if (value.name().equalsIgnoreCase(referrer)) {
				return value;
			}
		}
		return UNKNOWN;
	}
}
