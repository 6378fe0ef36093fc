package com.ralnoro.solutions.casemgmt.service;

import com.ralnoro.solutions.casemgmt.domain.EntityType;

/**
 * Hands out new surrogate keys.
 */
public interface SurrogateKeyService {

	/**
	 * @return a new key for a group of linked reports
	 */
	long getNextLinkKey();

	/**
	 * @return a new key for an entity of the type, from its sequence (&lt;TYPE&gt;_rk_seq)
	 */
	long getNextKey(EntityType entityType);
}
