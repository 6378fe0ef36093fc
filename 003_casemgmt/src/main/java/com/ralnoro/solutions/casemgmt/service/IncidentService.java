package com.ralnoro.solutions.casemgmt.service;

import com.ralnoro.solutions.casemgmt.domain.EntityRelationship;
import com.ralnoro.solutions.casemgmt.domain.Incident;

import java.util.List;

/**
 * The Incident service.
 */
public interface IncidentService extends EntityServiceInterface<Incident> {

	/**
	 * @return the incident with that key, or null (also when checkPermissions and none of the
	 *         user's groups may see it)
	 */
	Incident getIncident(long key, boolean checkPermissions);

	/**
	 * @return the keys of the incidents of the case
	 */
	List<Long> getIncidentKeysForCase(long caseKey);

	/**
	 * Deletes the incident with its user-defined field values, user groups, parties and lock.
	 */
	void destroyIncident(Incident incident);

	/**
	 * Assigns the incident to the user.
	 */
	void setInvestigatorUserId(long key, String investigatorUserId);

	/**
	 * @return the parties of the incident, with the kind of each relationship
	 */
	List<EntityRelationship> getIncidentPartyRelationships(Long incidentKey);

	/**
	 * @return the user groups that may see the incident
	 */
	List<String> getUserGroups(long key);
}
