package com.ralnoro.solutions.casemgmt.exception;

import com.ralnoro.solutions.casemgmt.domain.FieldDefinition;
import com.ralnoro.solutions.casemgmt.search.SearchFilterType;
import com.ralnoro.solutions.casemgmt.search.SimpleSearchFilter;

import java.util.List;

/**
 * Thrown when a search filter names an unknown field or has values its type cannot take.
 */
public class InvalidSearchFilterException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	/**
	 * The message is built from the filter's field, type and values; a null filter throws
	 * NullPointerException.
	 */
	public InvalidSearchFilterException(SimpleSearchFilter filter) {
		super("Invalid search filter on field " + filter.getFieldDefinition() + ": " + filter.getType() + " "
				+ filter.getValues());
	}

	/**
	 * For checks made before a filter exists; the values are printed through the list's toString.
	 */
	public InvalidSearchFilterException(FieldDefinition field, SearchFilterType type, List<?> values) {
		super("Invalid search filter on field " + field + ": " + type + " " + values);
	}
}
