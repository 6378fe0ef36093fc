/*
 * Shows a user ID column as a display name, both in the browser grid and in exported values.
 * massage resolves each row's name and stores it in an extra row field named from this renderer's
 * colName. The generated JavaScript function reads that field and falls back to the raw cell value
 * when it is empty. So massage must run on the rows first, and the colName given to the
 * constructor must match the row data. getExportableValue resolves the name directly instead of
 * reading the extra field.
 */
package com.ralnoro.solutions.casemgmt.cpb.web.datagrid.renderer;

import com.ralnoro.solutions.casemgmt.util.UserDisplayUtil;
import com.ralnoro.solutions.cpb.runtime.UIContext;
import com.ralnoro.solutions.cpb.screendefs.DataGridServerSideColumnRenderer;
import com.ralnoro.solutions.cpb.screendefs.ExportableValueDataGridColumnRenderer;

import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class DataGridUserNameColumnRenderer implements DataGridServerSideColumnRenderer, ExportableValueDataGridColumnRenderer {

	public static final String ID = "sas_userNameRenderer";
	private String colName;
	private boolean showId;

	public DataGridUserNameColumnRenderer(String colName, boolean showId) {
		this.colName = colName;
		this.showId = showId;
	}

	@Override
	public String getFunctionName(UIContext uiContext) {
		// For example, column "case.owner" with showId gives
		// "sas_userNameRenderer_case_owner_withUserId".
		String name = ID + "_" + colName;
		if (showId) {
			name += "_withUserId";
		}
		// replace any '.' in the column name so the result is a valid function name
		name = name.replace('.', '_');
		
		return name;
	}

	protected String getDisplayFieldName() {
		return "__SAS__displayVal_" + colName;
	}
	
	@Override
	public String getId() {
		return ID;
	}

	@Override
	public String getJavaScriptFunction(UIContext uiContext) {
		StringBuilder sb = new StringBuilder("\n");
		String displayFieldName = getDisplayFieldName();

		sb.append("function ").append(getFunctionName(uiContext)).append("(rowData, data, node, options) {\n");
		sb.append("   if (data != null && typeof data !== 'undefined') {\n");
		sb.append("      var displayFieldName = '" + displayFieldName + "';\n");
		// A falsy display field, such as null or empty, falls back to the raw value. With showId,
		// a name "Name" and an ID "u1" show as "Name (u1)".
		sb.append("      var text = rowData[displayFieldName] ? rowData[displayFieldName] : data;\n");
		if (showId) {
			sb.append("      text = text + ' (' + data + ')';\n");
		}
		sb.append("      node.appendChild(document.createTextNode(text));\n");
		sb.append("   }\n");
		sb.append("}");
		return sb.toString();
	}

	@Override
	public Object getExportableValue(Object origValue, Map<String, Object> rowData) {
		if (origValue == null || origValue instanceof String) {
			String userid = origValue == null ? null : origValue.toString();
			String displayName = UserDisplayUtil.getUserDisplayName(userid);
			return getDisplayName(userid, displayName);
		}
		throw new IllegalArgumentException("User name renderer cannot render a non-String value (found '"+origValue+"')");
	}

	@Override
	public void massage(Map<String, Object> rowData, String colName, Locale locale) {
		Object orig = rowData.get(colName);
		String userId = orig instanceof String ? (String)orig : (orig == null ? null : orig.toString());
		String displayName = userId == null ? null : UserDisplayUtil.getUsersMap().get(userId);
		// Passing the ID as the default hands that ID back, since it is non-empty, so an unknown
		// user shows the raw ID. A null or empty ID leaves the display field null or empty.
		if (StringUtils.isEmpty(displayName) && !StringUtils.isEmpty(userId)) {
			displayName = getDisplayName(userId, userId);
		}
		rowData.put(getDisplayFieldName(), displayName);
	}

	/**
	 * Returns the default unless it is empty. Then a trusted ID is resolved through
	 * getUserDisplayName, and any other ID is returned unchanged.
	 */
	private static String getDisplayName(String id, String defaultDisplayName) {
		String displayName = defaultDisplayName;
		if (StringUtils.isEmpty(displayName)) {
			if (UserDisplayUtil.isTrustedUser(id)) {
				displayName = UserDisplayUtil.getUserDisplayName(id);
			}
			else {
				displayName = id;
			}
		}
		return displayName;
	}
}
