package com.ralnoro.solutions.casemgmt.cpb.web.datagrid.renderer;

import com.ralnoro.solutions.casemgmt.service.ServiceLocator;
import com.ralnoro.solutions.cpb.runtime.UIContext;
import com.ralnoro.solutions.cpb.screendefs.ExportableValueDataGridColumnRenderer;

import java.util.Collection;
import java.util.Map;

import org.json.JSONObject;

/**
 * Shows a code of a reference table as its display value (a list of codes, e.g. the relationships of
 * a party, as their display values joined by ", "); a code the table lacks is shown as it is.
 */
public class DataGridRefTableColumnRenderer implements ExportableValueDataGridColumnRenderer {

	public static final String ID = "sas_refTableRenderer";

	private final String refTable;

	public DataGridRefTableColumnRenderer(String refTable) {
		this.refTable = refTable;
	}

	@Override
	public String getId() {
		return ID;
	}

	@Override
	public String getFunctionName(UIContext uiContext) {
		// Characters other than letters, digits and underscore become "_", so the name is a usable
		// JavaScript identifier. For example, table "A-B.C" gives sas_refTableRenderer_A_B_C.
		return ID + "_" + refTable.replaceAll("[^A-Za-z0-9_]", "_");
	}

	/** The function holds the table's values (inactive ones too, since old rows may use them). */
	@Override
	public String getJavaScriptFunction(UIContext uiContext) {
		JSONObject values = new JSONObject(ServiceLocator.getReferenceTableService().getReferenceTableValues(refTable, true));
		// [].concat(data) turns a single code into a one-element array and keeps an array as it
		// is, so both go through the same loop. hasOwnProperty stops inherited names such as
		// 'constructor' from counting as codes.
		return "\nfunction " + getFunctionName(uiContext) + "(rowData, data, node, options) {\n"
				+ "   var values = " + values + ";\n"
				+ "   if (data == null || typeof data === 'undefined') { return; }\n"
				+ "   var codes = [].concat(data), labels = [];\n"
				+ "   for (var i = 0; i < codes.length; i++) { labels.push(values.hasOwnProperty(codes[i]) ? values[codes[i]] : codes[i]); }\n"
				+ "   node.appendChild(document.createTextNode(labels.join(', ')));\n"
				+ "}";
	}

	@Override
	public Object getExportableValue(Object origValue, Map<String, Object> rowData) {
		// A collection is joined with ", ", the same as on screen.
		if (origValue instanceof Collection) {
			StringBuilder labels = new StringBuilder();
			for (Object code : (Collection<?>) origValue) {
				labels.append(labels.length() > 0 ? ", " : "").append(getDisplayValue(code));
			}
			return labels.toString();
		}
		return getDisplayValue(origValue);
	}

	private String getDisplayValue(Object code) {
		// A null code stays null without asking the service. A code the table lacks falls back to
		// its own text.
		String label = code == null ? null : ServiceLocator.getReferenceTableService().getReferenceTableValue(refTable, code.toString());
		return label != null ? label : code == null ? null : code.toString();
	}
}
