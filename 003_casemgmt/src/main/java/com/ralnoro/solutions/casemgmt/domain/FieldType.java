package com.ralnoro.solutions.casemgmt.domain;

/**
 * The column type of an entity field.
 */
public enum FieldType {
	VARCHAR,
	LNGVARCHAR,
	BOOLEAN,
	/**
	 * The *_RK key fields are BIGINT and are read back through toLong.
	 */
	BIGINT,
	DOUBLE,
	DATE,
	TIMESTAMP
}
