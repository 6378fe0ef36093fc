package com.ralnoro.solutions.casemgmt.service;

/**
 * Hands out new surrogate keys.
 */
public interface SurrogateKeyService {

	/**
	 * @return a new key for a group of linked reports
	 */
	long getNextLinkKey();
}
