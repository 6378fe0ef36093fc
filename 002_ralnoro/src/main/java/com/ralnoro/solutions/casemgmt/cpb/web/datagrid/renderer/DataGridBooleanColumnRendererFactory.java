/*
 * Creates a boolean column renderer when asked for the id "sas_booleanRenderer", and returns null
 * for any other id.
 */
package com.ralnoro.solutions.casemgmt.cpb.web.datagrid.renderer;

import com.ralnoro.solutions.cpb.screendefs.DataGridColumnRenderer;
import com.ralnoro.solutions.cpb.web.datagrid.DataGridColumnRendererFactory;

import org.springframework.stereotype.Component;

@Component
public class DataGridBooleanColumnRendererFactory implements DataGridColumnRendererFactory {

	@Override
	public String getRendererId() {
		return "sas_booleanRenderer";
	}

	@Override
	public DataGridColumnRenderer createColumnRenderer(String id,
			String gridName, String colName, String args) {
		DataGridBooleanColumnRenderer renderer = null;
		if (id.equals(getRendererId()))	{
			// Only args equal to "checkboxes", ignoring case, turn on checkbox mode; null or other
			// args give false, because the literal is the receiver.
			boolean checkboxes = "checkboxes".equalsIgnoreCase(args);
			renderer = new DataGridBooleanColumnRenderer(checkboxes);
		}
		return renderer;
	}
}
