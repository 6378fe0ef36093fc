package com.ralnoro.solutions.casemgmt.domain;

/**
 * An incident (table INCIDENT_LIVE); CASE_RK is the case it was added to.
 */
public class Incident extends BaseEntity {

	private static final long serialVersionUID = 1L;

	@Override
	public EntityType getEntityType() {
		return EntityType.INCIDENT;
	}

	public Long getIncidentRk() {
		// Reads the type's primary key field; this class has no setter for it.
		return getKey();
	}

	public String getDescription() {
		return (String) getOwnField("INCIDENT_DESC");
	}

	public String getInvestigatorUserId() {
		return (String) getOwnField("INVESTIGATOR_USER_ID");
	}

	public Long getCaseKey() {
		// Null while CASE_RK is unset.
		return toLong(getOwnField("CASE_RK"));
	}
}
