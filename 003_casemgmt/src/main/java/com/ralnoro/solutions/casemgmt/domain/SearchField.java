package com.ralnoro.solutions.casemgmt.domain;

/**
 * A field shown on a search screen, as a criterion or a result column, in display order. A field
 * with a reference table shows the descriptions of its codes; a read-only criterion is shown but
 * cannot be changed.
 */
public class SearchField {

	/** The format of a field holding user ids, shown as user names. */
	private static final String USER_NAME_FORMAT = "user_name";

	private final int displayOrder;
	private final FieldDefinition fieldDefinition;
	private final String refTableName;
	private final boolean readOnly;

	public SearchField(int displayOrder, FieldDefinition fieldDefinition) {
		this(displayOrder, fieldDefinition, null, false);
	}

	public SearchField(int displayOrder, FieldDefinition fieldDefinition, String refTableName) {
		this(displayOrder, fieldDefinition, refTableName, false);
	}

	public SearchField(int displayOrder, FieldDefinition fieldDefinition, boolean readOnly) {
		this(displayOrder, fieldDefinition, null, readOnly);
	}

	/**
	 * Every public constructor ends here, and none sets both a reference table and read-only.
	 */
	private SearchField(int displayOrder, FieldDefinition fieldDefinition, String refTableName, boolean readOnly) {
		this.displayOrder = displayOrder;
		this.fieldDefinition = fieldDefinition;
		this.refTableName = refTableName;
		this.readOnly = readOnly;
	}

	public int getDisplayOrder() {
		return displayOrder;
	}

	public FieldDefinition getFieldDefinition() {
		return fieldDefinition;
	}

	/**
	 * Name and table always come from the definition, so a null definition fails on these calls.
	 */
	public String getFieldName() {
		return fieldDefinition.getFieldName();
	}

	public String getTableName() {
		return fieldDefinition.getTableName();
	}

	public String getRefTableName() {
		return refTableName;
	}

	public boolean isReadOnly() {
		return readOnly;
	}

	/**
	 * @return "user_name" for a field holding user ids (named *_USER_ID), otherwise null
	 */
	public String getFormat() {
		// Upper-casing first makes the match ignore case: "owner_user_id" and "OWNER_USER_ID" both
		// give "user_name", "USER_ID_LIST" gives null. A null field name throws
		// NullPointerException.
		return (getFieldName().toUpperCase().endsWith("_USER_ID") ? USER_NAME_FORMAT : null);
	}
}
