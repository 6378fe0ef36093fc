package com.ralnoro.solutions.casemgmt.search;

import com.ralnoro.solutions.casemgmt.domain.FieldDefinition;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * A condition on one field with its values, e.g. CASE.CASE_ID EQUAL "C-1".
 */
public class BasicSearchFilter extends SimpleSearchFilter {

	/**
	 * The match type of a text criterion.
	 */
	public static final SearchFilterType DEFAULT_STRING_SEARCH_TYPE = SearchFilterType.ALL_WORDS;

	public BasicSearchFilter(FieldDefinition fieldDefinition, SearchFilterType type, Object... values) {
		super(fieldDefinition, type);
		// Copied into an ArrayList because Arrays.asList is fixed-size; no values gives an empty
		// list.
		setValues(new ArrayList<Object>(Arrays.asList(values)));
	}
}
