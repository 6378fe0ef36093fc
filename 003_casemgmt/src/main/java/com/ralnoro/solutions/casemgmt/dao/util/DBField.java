/*
 * Holds static final FieldDefinition constants so callers can name a column by one constant
 * instead of repeating its table, column name, type and length. Five entity groups (CASE,
 * INCIDENT, PARTY, RR, EFILE) each define a BIGINT _RK key, a VARCHAR 64 _ID and a VARCHAR 60
 * LOCK_USER_ID. FORM_CONFIG defines only three code columns. The TEMP group is built without a
 * type or length, and the class cannot be instantiated.
 */
package com.ralnoro.solutions.casemgmt.dao.util;

import com.ralnoro.solutions.casemgmt.domain.FieldDefinition;
import com.ralnoro.solutions.casemgmt.domain.FieldType;

/**
 * The static columns of the entity tables that the code names, as field definitions
 * ("TABLE.FIELD" with their type). The TEMP fields are no columns: they name search filters that
 * the search DAO turns into key lists or special conditions.
 */
public final class DBField {

	/**
	 * The four-argument constructor adds a length for VARCHAR columns; BIGINT keys use the
	 * three-argument form, which has no length.
	 */
	public static final FieldDefinition CASE_CASE_RK = new FieldDefinition("CASE", "CASE_RK", FieldType.BIGINT);
	public static final FieldDefinition CASE_CASE_ID = new FieldDefinition("CASE", "CASE_ID", FieldType.VARCHAR, 64);
	public static final FieldDefinition CASE_INVESTIGATOR_USER_ID = new FieldDefinition("CASE", "INVESTIGATOR_USER_ID", FieldType.VARCHAR, 60);
	/**
	 * LOCK_USER_ID has the same VARCHAR 60 in all five entity groups, as do the other user-id
	 * columns such as INVESTIGATOR_USER_ID and OWNER_USER_ID, so changing one width means checking
	 * the rest.
	 */
	public static final FieldDefinition CASE_LOCK_USER_ID = new FieldDefinition("CASE", "LOCK_USER_ID", FieldType.VARCHAR, 60);

	public static final FieldDefinition INCIDENT_INCIDENT_RK = new FieldDefinition("INCIDENT", "INCIDENT_RK", FieldType.BIGINT);
	public static final FieldDefinition INCIDENT_INCIDENT_ID = new FieldDefinition("INCIDENT", "INCIDENT_ID", FieldType.VARCHAR, 64);
	/**
	 * INCIDENT's CASE_RK is a BIGINT, like CASE_CASE_RK, so an incident row can be matched to a
	 * case row by key.
	 */
	public static final FieldDefinition INCIDENT_CASE_RK = new FieldDefinition("INCIDENT", "CASE_RK", FieldType.BIGINT);
	public static final FieldDefinition INCIDENT_SOURCE_SYSTEM_CD = new FieldDefinition("INCIDENT", "SOURCE_SYSTEM_CD", FieldType.VARCHAR, 10);
	public static final FieldDefinition INCIDENT_INCIDENT_TYPE_CD = new FieldDefinition("INCIDENT", "INCIDENT_TYPE_CD", FieldType.VARCHAR, 32);
	public static final FieldDefinition INCIDENT_INVESTIGATOR_USER_ID = new FieldDefinition("INCIDENT", "INVESTIGATOR_USER_ID", FieldType.VARCHAR, 60);
	public static final FieldDefinition INCIDENT_LOCK_USER_ID = new FieldDefinition("INCIDENT", "LOCK_USER_ID", FieldType.VARCHAR, 60);

	public static final FieldDefinition PARTY_PARTY_RK = new FieldDefinition("PARTY", "PARTY_RK", FieldType.BIGINT);
	public static final FieldDefinition PARTY_PARTY_ID = new FieldDefinition("PARTY", "PARTY_ID", FieldType.VARCHAR, 64);
	public static final FieldDefinition PARTY_LOCK_USER_ID = new FieldDefinition("PARTY", "LOCK_USER_ID", FieldType.VARCHAR, 60);

	public static final FieldDefinition RR_RR_RK = new FieldDefinition("RR", "RR_RK", FieldType.BIGINT);
	public static final FieldDefinition RR_RR_ID = new FieldDefinition("RR", "RR_ID", FieldType.VARCHAR, 64);
	public static final FieldDefinition RR_OWNER_USER_ID = new FieldDefinition("RR", "OWNER_USER_ID", FieldType.VARCHAR, 60);
	/**
	 * The parent key is a BIGINT like every _RK key above, and the name beside it is a VARCHAR of
	 * 32.
	 */
	public static final FieldDefinition RR_PARENT_OBJECT_RK = new FieldDefinition("RR", "PARENT_OBJECT_RK", FieldType.BIGINT);
	public static final FieldDefinition RR_PARENT_OBJECT_NM = new FieldDefinition("RR", "PARENT_OBJECT_NM", FieldType.VARCHAR, 32);
	public static final FieldDefinition RR_LOCK_USER_ID = new FieldDefinition("RR", "LOCK_USER_ID", FieldType.VARCHAR, 60);

	public static final FieldDefinition EFILE_EFILE_RK = new FieldDefinition("EFILE", "EFILE_RK", FieldType.BIGINT);
	public static final FieldDefinition EFILE_EFILE_ID = new FieldDefinition("EFILE", "EFILE_ID", FieldType.VARCHAR, 64);
	public static final FieldDefinition EFILE_LOCK_USER_ID = new FieldDefinition("EFILE", "LOCK_USER_ID", FieldType.VARCHAR, 60);

	/**
	 * FORM_CONFIG has no _RK or _ID entry here; FORM_COUNTRY_CD holds at most three characters.
	 */
	public static final FieldDefinition FORM_CONFIG_FORM_AGENCY_CD = new FieldDefinition("FORM_CONFIG", "FORM_AGENCY_CD", FieldType.VARCHAR, 32);
	public static final FieldDefinition FORM_CONFIG_FORM_TYPE_CD = new FieldDefinition("FORM_CONFIG", "FORM_TYPE_CD", FieldType.VARCHAR, 32);
	public static final FieldDefinition FORM_CONFIG_FORM_COUNTRY_CD = new FieldDefinition("FORM_CONFIG", "FORM_COUNTRY_CD", FieldType.VARCHAR, 3);

	/**
	 * Unlike every entry above, the TEMP entries use the two-argument constructor, so they carry
	 * no FieldType or length.
	 */
	public static final FieldDefinition TEMP_WORK_LIST_CASE_FLG = new FieldDefinition("TEMP", "WORK_LIST_CASE_FLG");
	public static final FieldDefinition TEMP_WORK_LIST_REPORT_FLG = new FieldDefinition("TEMP", "WORK_LIST_REPORT_FLG");
	public static final FieldDefinition TEMP_EXCLUDE_CURRENT_ENTITY_ID = new FieldDefinition("TEMP", "EXCLUDE_CURRENT_ENTITY_ID");
	public static final FieldDefinition TEMP_EXCLUDE_EXISTING_RELATIONSHIP_IDS = new FieldDefinition("TEMP", "EXCLUDE_EXISTING_RELATIONSHIP_IDS");
	public static final FieldDefinition TEMP_SUBSCRIPTION_FLG = new FieldDefinition("TEMP", "SUBSCRIPTION_FLG");
	public static final FieldDefinition TEMP_EFILE_REPORT_TYPE_FLG = new FieldDefinition("TEMP", "EFILE_REPORT_TYPE_FLG");
	public static final FieldDefinition TEMP_UNASSIGNED_INCIDENT_FLG = new FieldDefinition("TEMP", "UNASSIGNED_INCIDENT_FLG");

	/**
	 * Together with the final class, the private constructor keeps DBField a holder of constants
	 * that cannot be created or subclassed.
	 */
	private DBField() {
	}
}
