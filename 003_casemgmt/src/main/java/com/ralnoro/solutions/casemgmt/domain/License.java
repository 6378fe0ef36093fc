package com.ralnoro.solutions.casemgmt.domain;

/**
 * What the licence check grants. The licence check refuses every product, so nothing is
 * licensed.
 */
public class License {

	/**
	 * @return whether case management is licensed: never
	 */
	public boolean includesCaseManagement() {
		return false;
	}
}
