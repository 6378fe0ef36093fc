package com.ralnoro.solutions.casemgmt.service;

import com.ralnoro.solutions.casemgmt.domain.Case;

/**
 * The Case service.
 */
public interface CaseService extends EntityServiceInterface<Case> {

	/**
	 * @return the case with that key, or null (also when checkPermissions and none of the user's
	 *         groups may see it)
	 */
	Case getCase(long key, boolean checkPermissions);

	/**
	 * Assigns the case to the user.
	 */
	void setInvestigatorUserId(long key, String investigatorUserId);
}
