package com.ralnoro.solutions.casemgmt.web.search;

import com.ralnoro.solutions.casemgmt.domain.FieldDefinition;
import com.ralnoro.solutions.casemgmt.search.BasicSearchFilter;
import com.ralnoro.solutions.casemgmt.search.SearchFilterType;

/**
 * A criterion of a search page: active once the user gave it a value; a hidden one is not drawn.
 */
public class WebSearchFilter extends BasicSearchFilter {

	private final boolean displayable;

	public WebSearchFilter(FieldDefinition fieldDefinition, SearchFilterType type, boolean displayable) {
		super(fieldDefinition, type);
		this.displayable = displayable;
	}

	public boolean isDisplayable() {
		return displayable;
	}

	/**
	 * Active as soon as the value list holds any element; a subclass whose list is never empty
	 * must override this.
	 */
	@Override
	public boolean isActive() {
		return !getValues().isEmpty();
	}
}
