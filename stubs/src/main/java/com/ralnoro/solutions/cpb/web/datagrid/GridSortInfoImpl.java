/* Stand-in for the screen framework: grid sort info built from column names and directions (0 ascending, else descending). */
package com.ralnoro.solutions.cpb.web.datagrid;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class GridSortInfoImpl implements GridSortInfo {
	private final List<ColumnSortInfo> columnSortInfos = new ArrayList<ColumnSortInfo>();

	public GridSortInfoImpl(String[] columnNames, int[] directions) {
		for (int i = 0; i < columnNames.length; i++) {
			columnSortInfos.add(new ColumnSortInfo(columnNames[i], i >= directions.length || directions[i] == 0));
		}
	}

	public boolean isEmpty() {
		return columnSortInfos.isEmpty();
	}

	public List<ColumnSortInfo> getColumnSortInfos() {
		return columnSortInfos;
	}

	public Iterator<ColumnSortInfo> iterator() {
		return columnSortInfos.iterator();
	}
}
