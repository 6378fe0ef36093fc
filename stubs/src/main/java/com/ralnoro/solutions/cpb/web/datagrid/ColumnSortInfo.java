/* Stand-in for the screen framework: one sorted column of a grid and its direction. */
package com.ralnoro.solutions.cpb.web.datagrid;

public class ColumnSortInfo {
	private final String columnId;
	private final boolean ascending;

	public ColumnSortInfo(String columnId, boolean ascending) {
		this.columnId = columnId;
		this.ascending = ascending;
	}

	public String getColumnId() {
		return columnId;
	}

	public boolean isAscending() {
		return ascending;
	}
}
