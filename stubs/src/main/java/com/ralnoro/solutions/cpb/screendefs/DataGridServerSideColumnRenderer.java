/* Stand-in for the screen framework: a column renderer that also prepares each row on the server before it is drawn. */
package com.ralnoro.solutions.cpb.screendefs;

import java.util.Locale;
import java.util.Map;

public interface DataGridServerSideColumnRenderer extends DataGridColumnRenderer {
	void massage(Map<String, Object> rowData, String colName, Locale locale);
}
