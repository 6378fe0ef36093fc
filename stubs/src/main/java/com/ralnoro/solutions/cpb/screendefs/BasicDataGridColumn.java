/* Stand-in for the screen framework: a data grid column with a label and an optional renderer and sorter. */
package com.ralnoro.solutions.cpb.screendefs;

import com.ralnoro.solutions.cpb.runtime.UIContext;
import com.ralnoro.solutions.cpb.web.datagrid.DataGridColumnSorter;
import com.ralnoro.solutions.cpb.web.datagrid.DataGridRenderer;

public class BasicDataGridColumn implements DataGridColumn {
	private String name;
	private String label;
	private final String rendererId;
	private final String rendererArgs;
	private final DataGridColumnSorter sorter;

	public BasicDataGridColumn(String name, String rendererId, String rendererArgs, DataGridColumnSorter sorter) {
		this.name = name;
		this.rendererId = rendererId;
		this.rendererArgs = rendererArgs;
		this.sorter = sorter;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public String getHeader(UIContext uiContext) {
		return label == null ? name : label;
	}

	public DataGridColumnSorter getSorter() {
		return sorter;
	}

	public DataGridColumnRenderer getRenderer(UIContext uiContext, String gridName) {
		return rendererId == null ? null
				: DataGridRenderer.createColumnRenderer(uiContext, rendererId, gridName, name, rendererArgs);
	}
}
