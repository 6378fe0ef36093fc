/*
 * Creates a task list boolean column renderer for the id "sas_taskListBooleanRenderer", and
 * returns null for any other id. Checkbox mode is on only when args equal "checkboxes" in any
 * case; null or other args give false.
 */
package com.ralnoro.solutions.casemgmt.cpb.web.datagrid.renderer;

import com.ralnoro.solutions.cpb.screendefs.DataGridColumnRenderer;
import com.ralnoro.solutions.cpb.web.datagrid.DataGridColumnRendererFactory;

import org.springframework.stereotype.Component;

@Component
public class DataGridTaskListBooleanColumnRendererFactory implements DataGridColumnRendererFactory {

	@Override
	public String getRendererId() {
		return "sas_taskListBooleanRenderer";
	}

	@Override
	public DataGridColumnRenderer createColumnRenderer(String id,
			String gridName, String colName, String args) {
		DataGridTaskListBooleanColumnRenderer renderer = null;
		if (id.equals(getRendererId())) {
			boolean checkboxes = "checkboxes".equalsIgnoreCase(args);
			renderer = new DataGridTaskListBooleanColumnRenderer(checkboxes);
		}
		return renderer;
	}
}
