package com.ralnoro.solutions.casemgmt.search;

/**
 * How a filter compares a field with its values.
 */
public enum SearchFilterType {
	/** the field equals one of the values */
	EQUAL,
	/** the field equals none of the values */
	NOT_EQUAL,
	/** the field contains every word */
	ALL_WORDS,
	/** the field contains at least one word */
	ANY_WORDS,
	/** the field lies between the two values; a null value leaves that end open */
	FROM_TO,
	/**
	 * the field is null
	 */
	IS_NULL,
	/**
	 * the field is not null
	 */
	NOT_NULL
}
