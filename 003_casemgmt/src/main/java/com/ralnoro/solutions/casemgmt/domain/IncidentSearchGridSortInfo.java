package com.ralnoro.solutions.casemgmt.domain;

import com.ralnoro.solutions.casemgmt.dao.util.DBField;
import com.ralnoro.solutions.cpb.web.datagrid.GridSortInfoImpl;

/**
 * The initial sort of an incident search: by incident id, ascending.
 */
public class IncidentSearchGridSortInfo extends GridSortInfoImpl {

	public IncidentSearchGridSortInfo() {
		// One direction per sort column, in the same order as the column names.
		super(new String[] { DBField.INCIDENT_INCIDENT_ID.getFieldName() }, new int[] { 0 });
	}
}
