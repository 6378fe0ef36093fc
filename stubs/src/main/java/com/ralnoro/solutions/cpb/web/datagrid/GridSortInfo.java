/* Stand-in for the screen framework: the sorted columns of a grid, first key first. */
package com.ralnoro.solutions.cpb.web.datagrid;

import java.util.List;

public interface GridSortInfo extends Iterable<ColumnSortInfo> {
	boolean isEmpty();

	List<ColumnSortInfo> getColumnSortInfos();
}
