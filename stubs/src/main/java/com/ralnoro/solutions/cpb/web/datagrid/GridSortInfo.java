/* Stand-in for the screen framework's grid sort order: the sorted columns of a data grid, first sort column first. */
package com.ralnoro.solutions.cpb.web.datagrid;

import java.util.List;

public interface GridSortInfo extends Iterable<ColumnSortInfo> {

	boolean isEmpty();

	List<ColumnSortInfo> getColumnSortInfos();
}
