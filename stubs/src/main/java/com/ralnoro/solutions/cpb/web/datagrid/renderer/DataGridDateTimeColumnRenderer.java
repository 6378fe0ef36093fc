/* Stand-in for the screen framework: shows date (or date and time) cells in the user's preferred pattern; exports the date itself. */
package com.ralnoro.solutions.cpb.web.datagrid.renderer;

import com.ralnoro.solutions.cpb.runtime.UIContext;
import com.ralnoro.solutions.cpb.screendefs.ExportableValueDataGridColumnRenderer;

import java.util.Map;

public class DataGridDateTimeColumnRenderer implements ExportableValueDataGridColumnRenderer {
	private final String id;
	private final boolean withTime;

	public DataGridDateTimeColumnRenderer(String id, boolean withTime) {
		this.id = id;
		this.withTime = withTime;
	}

	public String getId() {
		return id;
	}

	public String getFunctionName(UIContext uiContext) {
		return id;
	}

	public String getJavaScriptFunction(UIContext uiContext) {
		return "function " + id + "(rowData, data, node, options) {\n"
				+ "   if (data != null) { node.appendChild(document.createTextNode(new Date(data).toLocale"
				+ (withTime ? "" : "Date") + "String())); }\n}";
	}

	public Object getExportableValue(Object origValue, Map<String, Object> rowData) {
		return origValue;
	}
}
