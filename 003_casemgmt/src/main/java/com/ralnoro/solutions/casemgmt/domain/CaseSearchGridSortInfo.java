package com.ralnoro.solutions.casemgmt.domain;

import com.ralnoro.solutions.casemgmt.dao.util.DBField;
import com.ralnoro.solutions.cpb.web.datagrid.GridSortInfoImpl;

/**
 * The initial sort of a case search: by case id, ascending.
 */
public class CaseSearchGridSortInfo extends GridSortInfoImpl {

	public CaseSearchGridSortInfo() {
		// One direction per sort column, in the same order as the column names.
		super(new String[] { DBField.CASE_CASE_ID.getFieldName() }, new int[] { 0 });
	}
}
