/* Stand-in for the screen framework: orders the values of a grid column. */
package com.ralnoro.solutions.cpb.web.datagrid;

import java.util.Comparator;

public interface DataGridColumnSorter extends Comparator<Object> {
}
