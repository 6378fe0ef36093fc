/*
 * Gives a case typed access to its own "CASE." fields, which are held in BaseEntity's field map.
 * The key is read through the entity type's primary key field.
 */
package com.ralnoro.solutions.casemgmt.domain;

import java.sql.Timestamp;

/**
 * A case (table CASE_LIVE).
 */
public class Case extends BaseEntity {

	private static final long serialVersionUID = 1L;

	@Override
	public EntityType getEntityType() {
		return EntityType.CASE;
	}

	public Long getCaseRk() {
		return getKey();
	}

	public void setCaseRk(Long caseRk) {
		// Stored as "CASE.CASE_RK" with type BIGINT; that typed definition replaces any untyped
		// one held for the field.
		setOwnField("CASE_RK", FieldType.BIGINT, caseRk);
	}

	public String getDescription() {
		return (String) getOwnField("CASE_DESC");
	}

	public String getInvestigatorUserId() {
		return (String) getOwnField("INVESTIGATOR_USER_ID");
	}

	public void setInvestigatorUserId(String investigatorUserId) {
		setOwnField("INVESTIGATOR_USER_ID", FieldType.VARCHAR, investigatorUserId);
	}

	public Timestamp getCloseTimestamp() {
		return (Timestamp) getOwnField("CLOSE_DTTM");
	}
}
