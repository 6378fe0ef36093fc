package com.ralnoro.solutions.casemgmt.service;

import com.ralnoro.solutions.casemgmt.domain.Case;
import com.ralnoro.solutions.casemgmt.domain.EntityRelationship;
import com.ralnoro.solutions.casemgmt.domain.EventType;

import java.util.List;
import java.util.Map;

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
	 * @return the parties of the case (CASE_X_PARTY), one per relationship
	 */
	List<EntityRelationship> getCasePartyRelationships(Long caseKey);

	/**
	 * Assigns the case to the user.
	 */
	void setInvestigatorUserId(long key, String investigatorUserId);

	/**
	 * Gives the case a new status; a status that closes the case sets its close time, another one
	 * clears it. The change is recorded as an event of the type with the text.
	 * @return whether the case exists
	 */
	boolean setCaseStatus(long key, String statusCode, boolean caseClosed, EventType eventType, String eventText);

	/**
	 * Records now as the time the case was opened.
	 * @return whether the case exists
	 */
	boolean setOpenTimestamp(long key);

	/**
	 * Records now as the time the case was reopened.
	 * @return whether the case exists
	 */
	boolean setReopenTimestamp(long key);

	/**
	 * Sets fields of the case (qualified field name to value): columns and user-defined fields.
	 * @param updateOperands whether the data objects of the case's workflow that carry these
	 *        fields get the new values too
	 */
	void setFields(long key, Map<String, Object> values, boolean updateOperands);
}
