/* Stand-in for the screen framework: names and JSON of data grids for client-side grid widgets. */
package com.ralnoro.solutions.cpb.screendefs.util;

import com.ralnoro.solutions.cpb.runtime.EvaluationException;
import com.ralnoro.solutions.cpb.runtime.UIContext;
import com.ralnoro.solutions.cpb.screendefs.DataGrid;
import com.ralnoro.solutions.cpb.screendefs.DataGridColumn;
import com.ralnoro.solutions.cpb.screendefs.DataGridColumnRenderer;
import com.ralnoro.solutions.cpb.screendefs.GridAction;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONStringer;

public final class DataGridHelper {
	private DataGridHelper() {
	}

	/** The id with each character other than letters, digits and _ turned into _, for use as an HTML id or JS name. */
	public static String getFormattedUINameFromID(String id) {
		return id.replaceAll("[^A-Za-z0-9_]", "_");
	}

	public static String getFormattedUIName(DataGrid grid) {
		return getFormattedUINameFromID(grid.getName());
	}

	/** Writes the action as the object {id, label, onClick} into an array being written. */
	public static void addGridAction(JSONStringer json, GridAction action, UIContext uiContext) {
		json.object().key("id").value(action.getID()).key("label").value(action.getLabel(uiContext))
				.key("onClick").value(action.getOnClick(uiContext)).endObject();
	}

	/** The grid's id, name, label, store id, key field, selector, filter, page size, columns and actions. */
	public static String getGridAsJson(DataGrid grid, UIContext uiContext, boolean printMode) throws EvaluationException {
		JSONObject json = new JSONObject();
		json.put("id", grid.getID()).put("name", grid.getName()).put("label", grid.getLabel(uiContext));
		json.put("storeId", grid.getDataStore() == null ? JSONObject.NULL : grid.getDataStore().getID());
		json.put("selectedKeyField", grid.getSelectedKeyField(uiContext));
		json.put("selectorType", grid.getSelectorType().name());
		json.put("filter", grid.getFilterExpression(uiContext));
		json.put("pageSize", grid.getPageSize(uiContext));
		json.put("printMode", printMode);
		JSONArray columns = new JSONArray();
		for (DataGridColumn column : grid.getDataGridColumns(uiContext)) {
			DataGridColumnRenderer renderer = column.getRenderer(uiContext, grid.getName());
			columns.put(new JSONObject().put("name", column.getName()).put("label", column.getHeader(uiContext))
					.put("renderer", renderer == null ? JSONObject.NULL : renderer.getFunctionName(uiContext)));
		}
		json.put("columns", columns);
		JSONStringer actions = new JSONStringer();
		actions.array();
		if (!printMode) {
			for (GridAction action : grid.getGridActions(uiContext)) {
				addGridAction(actions, action, uiContext);
			}
		}
		actions.endArray();
		json.put("actions", new JSONArray(actions.toString()));
		return json.toString();
	}

	/** The grid's filtered rows as a JSON array of objects. */
	public static String getStoreDataAsJson(DataGrid grid, UIContext uiContext) throws EvaluationException {
		JSONArray rows = new JSONArray();
		for (Map<String, Object> row : grid.getData(uiContext)) {
			rows.put(new JSONObject(row));
		}
		return rows.toString();
	}

	/** A column renderer function of the given name that shows the cell's data as plain text (for printing). */
	public static String getPrintModeColumnRendererJavaScriptFunction(String functionName, String dataVar) {
		return "function " + functionName + "(rowData, " + dataVar + ", node, options) {\n"
				+ "   if (" + dataVar + " != null) { node.appendChild(document.createTextNode(" + dataVar + ")); }\n}";
	}
}
