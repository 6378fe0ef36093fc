package com.ralnoro.solutions.casemgmt.search;

import com.ralnoro.solutions.casemgmt.domain.FieldDefinition;
import com.ralnoro.solutions.casemgmt.web.search.WebSearchFilter;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps (inclusive) or drops (exclusive) the entities whose keys are in a list, the filter's values.
 * Its field is one of the DBField.TEMP_* names, saying what the list is (work list, current entity,
 * the existing relationships of a search page, ...).
 */
public class KeyListSearchFilter extends WebSearchFilter {

	private final boolean inclusive;

	public KeyListSearchFilter(FieldDefinition fieldDefinition, List<Long> filterKeys, boolean inclusive) {
		// Inclusive keeps keys equal to one of the list; exclusive keeps keys equal to none of it.
		super(fieldDefinition, inclusive ? SearchFilterType.EQUAL : SearchFilterType.NOT_EQUAL, false);
		setValues(new ArrayList<Object>(filterKeys));
		this.inclusive = inclusive;
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	public List<Long> getFilterKeys() {
		// Raw cast: the values hold the Long keys from the constructor until setValues replaces
		// them.
		return (List) getValues();
	}

	public boolean isInclusive() {
		return inclusive;
	}

	/** An inclusive list is a condition also when empty: it keeps nothing. */
	@Override
	public boolean isActive() {
		return inclusive || super.isActive();
	}
}
