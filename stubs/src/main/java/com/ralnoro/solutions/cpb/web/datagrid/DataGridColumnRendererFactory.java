/* Stand-in for the screen framework: makes the column renderers registered under one renderer id. */
package com.ralnoro.solutions.cpb.web.datagrid;

import com.ralnoro.solutions.cpb.screendefs.DataGridColumnRenderer;

public interface DataGridColumnRendererFactory {
	String getRendererId();

	DataGridColumnRenderer createColumnRenderer(String id, String gridName, String colName, String args);
}
