/* Stand-in for the screen framework's grid sort order built from column names and directions (0 ascending, 1 descending). */
package com.ralnoro.solutions.cpb.web.datagrid;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class GridSortInfoImpl implements GridSortInfo {

	private final List<ColumnSortInfo> columnSortInfos = new ArrayList<ColumnSortInfo>();

	public GridSortInfoImpl(String[] columnNames, int[] direction) {
		for (int i = 0; i < columnNames.length; i++) {
			columnSortInfos.add(new ColumnSortInfo(columnNames[i], direction[i] == 0));
		}
	}

	public boolean isEmpty() {
		return columnSortInfos.isEmpty();
	}

	public List<ColumnSortInfo> getColumnSortInfos() {
		return Collections.unmodifiableList(columnSortInfos);
	}

	public Iterator<ColumnSortInfo> iterator() {
		return getColumnSortInfos().iterator();
	}
}
