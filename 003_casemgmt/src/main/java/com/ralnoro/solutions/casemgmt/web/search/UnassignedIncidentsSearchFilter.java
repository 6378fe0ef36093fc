package com.ralnoro.solutions.casemgmt.web.search;

import com.ralnoro.solutions.casemgmt.dao.util.DBField;
import com.ralnoro.solutions.casemgmt.search.SearchFilterType;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Keeps only the incidents of no case (TEMP.UNASSIGNED_INCIDENT_FLG), once made active.
 */
public class UnassignedIncidentsSearchFilter extends WebSearchFilter {

	private boolean active;

	/** @param unassigned whether only the incidents of no case are kept */
	public UnassignedIncidentsSearchFilter(boolean unassigned) {
		// Not displayable, so the search page never draws it; it counts only once makeActive is
		// called.
		super(DBField.TEMP_UNASSIGNED_INCIDENT_FLG, SearchFilterType.EQUAL, false);
		setValues(new ArrayList<Object>(Arrays.asList((Object) (unassigned ? "Y" : null))));
	}

	public void makeActive() {
		active = true;
	}

	/**
	 * The value list always holds one element, so the parent's test would always pass; only
	 * makeActive turns this filter on.
	 */
	@Override
	public boolean isActive() {
		return active;
	}
}
