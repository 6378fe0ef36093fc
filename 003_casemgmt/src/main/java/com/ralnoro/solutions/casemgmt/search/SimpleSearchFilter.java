package com.ralnoro.solutions.casemgmt.search;

import com.ralnoro.solutions.casemgmt.domain.FieldDefinition;

import java.util.ArrayList;
import java.util.List;

/**
 * A condition on one field. An inactive filter is skipped by the search.
 */
public abstract class SimpleSearchFilter implements SearchFilter {

	private FieldDefinition fieldDefinition;
	private SearchFilterType type;
	/**
	 * Starts empty. setValues keeps the given list itself, so later changes to it by the caller
	 * show here.
	 */
	private List<Object> values = new ArrayList<Object>();
	private boolean active = true;

	protected SimpleSearchFilter(FieldDefinition fieldDefinition, SearchFilterType type) {
		this.fieldDefinition = fieldDefinition;
		this.type = type;
	}

	public FieldDefinition getFieldDefinition() {
		return fieldDefinition;
	}

	public SearchFilterType getType() {
		return type;
	}

	public boolean isActive() {
		return active;
	}

	protected void setActive(boolean active) {
		this.active = active;
	}

	/**
	 * @return the first value, or null when there is none
	 */
	public Object getValue() {
		// With several values only the first is returned; FROM_TO needs getValues for both ends.
		return (values.isEmpty() ? null : values.get(0));
	}

	public List<Object> getValues() {
		return values;
	}

	public void setValues(List<Object> values) {
		this.values = values;
	}
}
