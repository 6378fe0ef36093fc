package com.ralnoro.solutions.casemgmt.cpb.web.datagrid.renderer;

import com.ralnoro.fsd.shared.util.StringUtil;
import com.ralnoro.solutions.casemgmt.i18n.AppProperties;
import com.ralnoro.solutions.cpb.runtime.UIContext;
import com.ralnoro.solutions.cpb.screendefs.ExportableValueDataGridColumnRenderer;

import java.util.Map;

/**
 * Shows a true/false cell as a check box (checked when true, not editable) or as the texts of
 * "boolean.true.txt" and "boolean.false.txt"; an empty cell stays empty. Drawn or exported on the
 * server, the cell is the text.
 */
public class DataGridBooleanColumnRenderer implements ExportableValueDataGridColumnRenderer {

	/**
	 * Both modes share this ID. getFunctionName keeps their functions apart.
	 */
	public static final String ID = "sas_booleanRenderer";

	private final boolean checkboxes;

	public DataGridBooleanColumnRenderer(boolean checkboxes) {
		this.checkboxes = checkboxes;
	}

	protected boolean isCheckboxes() {
		return checkboxes;
	}

	@Override
	public String getId() {
		return ID;
	}

	@Override
	public String getFunctionName(UIContext uiContext) {
		// The suffix lets both modes appear on one page without their JavaScript functions
		// clashing: sas_booleanRenderer or sas_booleanRenderer_checkboxes.
		return getId() + (checkboxes ? "_checkboxes" : "");
	}

	/** The JavaScript test of the cell's value "data" for true. */
	protected String getTrueTest() {
		// This is true for a boolean true or any text equal to "true" ignoring case, such as
		// 'TRUE'. Anything else, including 'yes' or 1, is false.
		return "data === true || String(data).toLowerCase() === 'true'";
	}

	/** The test of {@link #getTrueTest()} on the server. */
	protected boolean isTrue(Object value) {
		// This must stay in step with getTrueTest, so the exported text agrees with the cell on
		// screen.
		return Boolean.TRUE.equals(value) || "true".equalsIgnoreCase(String.valueOf(value));
	}

	@Override
	public Object getExportableValue(Object origValue, Map<String, Object> rowData) {
		// Only the empty string gives no value, which matches the empty cell on screen.
		return "".equals(origValue) ? null : AppProperties.getProperty(isTrue(origValue) ? "boolean.true.txt" : "boolean.false.txt");
	}

	@Override
	public String getJavaScriptFunction(UIContext uiContext) {
		StringBuilder sb = new StringBuilder("\nfunction ").append(getFunctionName(uiContext)).append("(rowData, data, node, options) {\n");
		// An empty cell is left blank before the true test runs.
		sb.append("   if (data == null || typeof data === 'undefined' || data === '') { return; }\n");
		sb.append("   var value = ").append(getTrueTest()).append(";\n");
		if (checkboxes) {
			sb.append("   var box = document.createElement('input');\n");
			// The box is disabled, so it shows the value but cannot be clicked.
			sb.append("   box.type = 'checkbox'; box.checked = value; box.disabled = true;\n");
			sb.append("   node.appendChild(box);\n");
		} else {
			// The labels are escaped because they go inside single-quoted JavaScript strings in
			// the page.
			sb.append("   node.appendChild(document.createTextNode(value ? '").append(StringUtil.escapeJSForHTML(AppProperties.getProperty("boolean.true.txt")))
					.append("' : '").append(StringUtil.escapeJSForHTML(AppProperties.getProperty("boolean.false.txt"))).append("'));\n");
		}
		sb.append("}");
		return sb.toString();
	}
}
