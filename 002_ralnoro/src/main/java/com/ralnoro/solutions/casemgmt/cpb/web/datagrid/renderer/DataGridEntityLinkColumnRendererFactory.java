/*
 * Creates an entity link column renderer for the id "sas_entityLinkRenderer" and returns null for
 * any other id. It splits args on ':' to choose one of two renderer constructors, so args must be
 * non-null when the id matches.
 */
package com.ralnoro.solutions.casemgmt.cpb.web.datagrid.renderer;

import com.ralnoro.solutions.cpb.screendefs.DataGridColumnRenderer;
import com.ralnoro.solutions.cpb.web.datagrid.DataGridColumnRendererFactory;

import org.springframework.stereotype.Component;

@Component
public class DataGridEntityLinkColumnRendererFactory implements
		DataGridColumnRendererFactory {

	@Override
	public String getRendererId() {
		return "sas_entityLinkRenderer";
	}
	
	@Override
	public DataGridColumnRenderer createColumnRenderer(String id,
			String gridName, String colName, String args) {
		DataGridEntityLinkColumnRenderer renderer = null;
		if (id.equals(getRendererId())) {
			// Format is: entityType[:keyColumn] or entityType:entityId:SSC
			String[] argArray = args.split(":");
			int argCount = argArray.length;
			String entityType = argCount > 0 ? argArray[0] : null;
			// One or two parts, as in "case:caseKey", give a type and a key column. Three or more,
			// as in "case:123:abc", give a type, an ID and an SSC, and any later parts are
			// ignored. Trailing empty parts are dropped, so ":" gives zero parts and a null type.
			if (argCount <= 2) {
				// Entity type and an optional key column were given
				String keyColumn = argCount > 1 ? argArray[1] : null;
				renderer = new DataGridEntityLinkColumnRenderer(entityType, keyColumn);
			}
			else {
				// An entity ID and SSC were given
				String entityId = argArray[1];
				String ssc = argArray[2];
				renderer = new DataGridEntityLinkColumnRenderer(entityType, entityId, ssc);
			}
		}
	    return renderer;
	}

}
