package com.ralnoro.solutions.casemgmt.dao.util;

/**
 * Reference tables (rows of ref_table_value with this ref_table_nm).
 */
public enum ReferenceTableName {
	/**
	 * The constant names are the ref_table_nm values themselves, so renaming a constant changes
	 * which rows match.
	 */
	RT_SOURCE_SYSTEM,
	RT_INCIDENT_TYPE
}
