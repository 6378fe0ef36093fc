/*
 * Builds a user name column renderer for whatever id it is given, since it never compares id with
 * getRendererId. The user ID suffix is enabled when any ':'-separated part of args equals
 * "showUserId".
 */
package com.ralnoro.solutions.casemgmt.cpb.web.datagrid.renderer;

import com.ralnoro.solutions.cpb.screendefs.DataGridColumnRenderer;
import com.ralnoro.solutions.cpb.web.datagrid.DataGridColumnRendererFactory;

import org.apache.commons.lang.StringUtils;
import org.springframework.stereotype.Component;

@Component
public class DataGridUserNameColumnRendererFactory implements DataGridColumnRendererFactory {

	@Override
	public DataGridColumnRenderer createColumnRenderer(final String id, 
					final String gridName, final String colName, final String args) {
		boolean showId = false;
		// Null or blank args leave showId false. Matching is case-sensitive, so "x:showUserId"
		// turns it on but "showuserid" does not.
		if (!StringUtils.isBlank(args)) {
			String[] argArray = args.split(":");
			for (String arg : argArray) {
				if ("showUserId".equals(arg)) {
					showId = true;
				}
			}
		}
		return new DataGridUserNameColumnRenderer(colName, showId);
	}

	@Override
	public String getRendererId() {
		return DataGridUserNameColumnRenderer.ID;
	}
}
