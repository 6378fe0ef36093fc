/* Stand-in for the screen framework: how rows of a data grid are selected. */
package com.ralnoro.solutions.cpb.web.datagrid;

public enum SelectorType {
	DEFAULT,
	CHECKBOXES
}
