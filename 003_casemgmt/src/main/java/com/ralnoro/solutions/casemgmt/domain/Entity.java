package com.ralnoro.solutions.casemgmt.domain;

/**
 * Anything stored under a surrogate key.
 */
public interface Entity {

	/**
	 * @return the surrogate key, or null for an entity that was never saved
	 */
	Long getKey();
}
