/* Stand-in for the screen framework: the built-in factory of date column renderers ("dateRenderer"). */
package com.ralnoro.solutions.cpb.web.datagrid.renderer;

import com.ralnoro.solutions.cpb.screendefs.DataGridColumnRenderer;
import com.ralnoro.solutions.cpb.web.datagrid.DataGridColumnRendererFactory;

public class DataGridDateColumnRendererFactory implements DataGridColumnRendererFactory {
	public String getRendererId() {
		return "dateRenderer";
	}

	public DataGridColumnRenderer createColumnRenderer(String id, String gridName, String colName, String args) {
		return new DataGridDateTimeColumnRenderer(getRendererId(), false);
	}
}
