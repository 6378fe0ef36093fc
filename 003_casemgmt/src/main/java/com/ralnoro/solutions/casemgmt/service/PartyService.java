package com.ralnoro.solutions.casemgmt.service;

import com.ralnoro.solutions.casemgmt.domain.EntityRelationship;
import com.ralnoro.solutions.casemgmt.domain.EntityType;
import com.ralnoro.solutions.casemgmt.domain.Party;

import java.util.List;

/**
 * The Party (subject) service.
 */
public interface PartyService extends EntityServiceInterface<Party> {

	/**
	 * @return the subject with that key, or null (also when checkPermissions and none of the user's
	 *         groups may see it)
	 */
	Party getParty(long key, boolean checkPermissions);

	/**
	 * @return the keys of the other parties with the same full name as the party
	 */
	List<Long> getIdenticalPartyKeys(long partyKey);

	/**
	 * @return the cases of the subject, with the kind of each relationship
	 */
	List<EntityRelationship> getCasePartyRelationships(Long partyKey);

	/**
	 * @return the incidents of the subject, with the kind of each relationship
	 */
	List<EntityRelationship> getIncidentPartyRelationships(Long partyKey);

	/**
	 * Replaces the kinds of relationship between the entity (a case or incident) and the subject;
	 * no code leaves them unrelated.
	 */
	void setPartyRelationships(EntityType entityType, long entityKey, long partyKey, List<String> relationshipTypeCodes);
}
