/*
 * Serves as the key of BaseEntity's field maps, so a typed definition and one parsed from a plain
 * name such as "case.case_id" find the same entry. The constructors either take the table and
 * field parts or split a qualified name.
 */
package com.ralnoro.solutions.casemgmt.domain;

import java.io.Serializable;

/**
 * A field of an entity table, named "TABLE.FIELD". Two definitions are equal when their table and
 * field names are equal, ignoring case; the type and size are carried along but not compared.
 */
public class FieldDefinition implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String tableName;
	private final String fieldName;
	/**
	 * Not final and left out of equals and hashCode, so setting it on a definition already used as
	 * a map key keeps that definition findable.
	 */
	private FieldType fieldType;
	private Integer maxCharacterCount;

	public FieldDefinition(String tableName, String fieldName) {
		this.tableName = tableName;
		this.fieldName = fieldName;
	}

	/**
	 * @param qualifiedFieldName a name such as "CASE.CASE_ID"
	 */
	public FieldDefinition(String qualifiedFieldName) {
		// Splits at the first dot: "CASE.CASE_ID" gives CASE and CASE_ID, "A.B.C" gives A and B.C,
		// and a name without a dot has a null table.
		int dot = qualifiedFieldName.indexOf('.');
		if (dot < 0) {
			this.tableName = null;
			this.fieldName = qualifiedFieldName;
		} else {
			this.tableName = qualifiedFieldName.substring(0, dot);
			this.fieldName = qualifiedFieldName.substring(dot + 1);
		}
	}

	public FieldDefinition(String tableName, String fieldName, FieldType fieldType) {
		this(tableName, fieldName);
		this.fieldType = fieldType;
	}

	public FieldDefinition(String tableName, String fieldName, FieldType fieldType, Integer maxCharacterCount) {
		this(tableName, fieldName, fieldType);
		this.maxCharacterCount = maxCharacterCount;
	}

	public String getTableName() {
		return tableName;
	}

	public String getFieldName() {
		return fieldName;
	}

	public String getQualifiedFieldName() {
		return (tableName == null ? fieldName : tableName + "." + fieldName);
	}

	public FieldType getFieldType() {
		return fieldType;
	}

	public void setFieldType(FieldType fieldType) {
		this.fieldType = fieldType;
	}

	public Integer getMaxCharacterCount() {
		return maxCharacterCount;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof FieldDefinition)) {
			return false;
		}
		return getQualifiedFieldName().equalsIgnoreCase(((FieldDefinition) obj).getQualifiedFieldName());
	}

	@Override
	public int hashCode() {
		// Upper-casing keeps the hash in step with the case-blind equals: "case.case_id" and
		// "CASE.CASE_ID" hash alike.
		return getQualifiedFieldName().toUpperCase().hashCode();
	}

	@Override
	public String toString() {
		return getQualifiedFieldName();
	}
}
