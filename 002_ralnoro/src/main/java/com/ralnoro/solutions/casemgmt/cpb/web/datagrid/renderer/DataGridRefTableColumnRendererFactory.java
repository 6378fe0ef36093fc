/*
 * Creates a reference table column renderer for the id "sas_refTableRenderer", taking the table
 * name from the text before the first ':' in args. Any other id yields null.
 */
package com.ralnoro.solutions.casemgmt.cpb.web.datagrid.renderer;

import com.ralnoro.solutions.cpb.screendefs.DataGridColumnRenderer;
import com.ralnoro.solutions.cpb.web.datagrid.DataGridColumnRendererFactory;

import org.springframework.stereotype.Component;

@Component
public class DataGridRefTableColumnRendererFactory implements DataGridColumnRendererFactory {

	@Override
	public String getRendererId() {
		return "sas_refTableRenderer";
	}

	@Override
	public DataGridColumnRenderer createColumnRenderer(String id,
			String gridName, String colName, String args) {
		
		DataGridRefTableColumnRenderer renderer = null;
		if (id.equals(getRendererId())) {
			String[] argArray = args.split(":");
			// Splitting ":" yields no parts, so the result stays null. An empty args string yields
			// one empty table name.
			if (argArray.length > 0) {
				String table = argArray[0];
				renderer = new DataGridRefTableColumnRenderer(table);
			}
		}
	    return renderer;
	}

}
