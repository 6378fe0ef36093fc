package com.ralnoro.solutions.casemgmt.search;

import com.ralnoro.solutions.casemgmt.domain.FieldDefinition;

import java.util.List;

/**
 * Keeps (inclusive) or drops (exclusive) the entities whose keys are in a list. Its field is one of
 * the DBField.TEMP_* names, saying what the list is (work list, current entity, ...).
 */
public class KeyListSearchFilter extends SimpleSearchFilter {

	private final List<Long> filterKeys;
	private final boolean inclusive;

	public KeyListSearchFilter(FieldDefinition fieldDefinition, List<Long> filterKeys, boolean inclusive) {
		super(fieldDefinition, inclusive ? SearchFilterType.EQUAL : SearchFilterType.NOT_EQUAL);
		this.filterKeys = filterKeys;
		this.inclusive = inclusive;
	}

	public List<Long> getFilterKeys() {
		return filterKeys;
	}

	public boolean isInclusive() {
		return inclusive;
	}
}
