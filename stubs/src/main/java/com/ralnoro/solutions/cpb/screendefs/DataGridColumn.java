/* Stand-in for the screen framework: a column of a data grid. */
package com.ralnoro.solutions.cpb.screendefs;

import com.ralnoro.solutions.cpb.runtime.UIContext;

public interface DataGridColumn {
	/** The row key the column shows, for example "PARTY.PARTY_ID". */
	String getName();

	String getHeader(UIContext uiContext);

	/** The renderer made by the factory registered under the column's renderer id, or null for plain text. */
	DataGridColumnRenderer getRenderer(UIContext uiContext, String gridName);
}
