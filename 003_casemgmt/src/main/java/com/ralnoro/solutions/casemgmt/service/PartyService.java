package com.ralnoro.solutions.casemgmt.service;

import com.ralnoro.solutions.casemgmt.domain.Party;

/**
 * The Party (subject) service.
 */
public interface PartyService extends EntityServiceInterface<Party> {

	/**
	 * @return the subject with that key, or null (also when checkPermissions and none of the user's
	 *         groups may see it)
	 */
	Party getParty(long key, boolean checkPermissions);
}
