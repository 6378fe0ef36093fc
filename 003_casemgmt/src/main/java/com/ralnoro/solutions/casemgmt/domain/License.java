package com.ralnoro.solutions.casemgmt.domain;

import com.ralnoro.services.license.LicenseCheck;

/**
 * What the licence check grants the application.
 */
public class License {

	private static final String CASE_MANAGEMENT = "CaseManagement";

	/**
	 * @return whether the licence check grants case management
	 */
	public boolean includesCaseManagement() {
		// Asks the licence check on each call; nothing is cached here.
		return LicenseCheck.isLicensed(CASE_MANAGEMENT);
	}
}
