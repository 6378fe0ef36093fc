/* Stand-in for the screen framework: a column renderer that gives the value to show or export for a cell. */
package com.ralnoro.solutions.cpb.screendefs;

import java.util.Map;

public interface ExportableValueDataGridColumnRenderer extends DataGridColumnRenderer {
	Object getExportableValue(Object origValue, Map<String, Object> rowData);
}
