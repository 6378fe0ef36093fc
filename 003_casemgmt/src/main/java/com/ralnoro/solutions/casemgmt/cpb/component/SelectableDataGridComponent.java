/*
 * Renders a data grid as an HTML table with a check box at the start of each row, keeping the
 * checks the UI context already holds. render switches a BasicDataGrid to check-box selection,
 * adds friendly column names and, when the grid is editable, writes its actions. It then writes a
 * header row from the grid's columns and one row per data map. The protected constructor lets
 * subclasses register under their own name with the matching path.
 */
package com.ralnoro.solutions.casemgmt.cpb.component;

import com.ralnoro.fsd.shared.util.StringUtil;
import com.ralnoro.solutions.cpb.runtime.EvaluationException;
import com.ralnoro.solutions.cpb.runtime.UIContext;
import com.ralnoro.solutions.cpb.screendefs.BasicDataGrid;
import com.ralnoro.solutions.cpb.screendefs.DataGrid;
import com.ralnoro.solutions.cpb.screendefs.DataGridColumn;
import com.ralnoro.solutions.cpb.web.datagrid.SelectorType;
import com.ralnoro.solutions.cpb.web.runtime.DataGridRenderContext;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.jsp.JspWriter;

/**
 * The SelectableDataGrid component: the rows of the grid's own data store, each with a check box. The
 * checked rows' values of the grid's selected key field (their index when it has none) are posted
 * under the grid's name, where the UI context keeps them (GetNumberOfCheckboxSelections counts them).
 */
public class SelectableDataGridComponent extends AbstractECMGridComponent {

	public static final String COMPONENT_NAME = "SelectableDataGrid";

	public SelectableDataGridComponent() {
		this(COMPONENT_NAME);
	}

	protected SelectableDataGridComponent(String name) {
		super(name, "sas-ecm/components/" + name);
	}

	@Override
	public void render(DataGridRenderContext rc) throws IOException, ServletException, EvaluationException {
		DataGrid grid = rc.getDataGrid();
		UIContext uiContext = rc.getUIContext();
		if (grid instanceof BasicDataGrid) {
			((BasicDataGrid) grid).setSelectorType(SelectorType.CHECKBOXES);
		}
		possiblyAddFriendlyColumnNames(grid, uiContext);
		// Print mode, a disabled grid or a read-only grid each turn editing off: no actions are
		// written and every check box is disabled, while the current checks still show.
		boolean editable = !rc.isPrintMode() && rc.isDataGridEnabled() && !rc.isDataGridReadOnly();
		if (editable) {
			writeActions(rc.getOut(), grid, uiContext);
		}
		Object value = uiContext.getValue(grid.getName());
		// The grid's value may be a collection of checked keys or a single key; a lone value is
		// wrapped so the loop below treats both alike.
		Collection<?> selection = value instanceof Collection ? (Collection<?>) value
				: value == null ? Collections.emptyList() : Collections.singletonList(value);
		String keyField = grid.getSelectedKeyField(uiContext);
		List<DataGridColumn> columns = grid.getDataGridColumns(uiContext);
		JspWriter out = rc.getOut();
		out.print("<table class=\"datagrid\" id=\"" + StringUtil.escapeHTML(grid.getID()) + "\"><tr><th></th>");
		for (DataGridColumn column : columns) {
			out.print("<th>" + StringUtil.escapeHTML(column.getHeader(uiContext)) + "</th>");
		}
		out.println("</tr>");
		int index = 0;
		for (Map<String, Object> row : grid.getData(uiContext)) {
			// With no key field the value is the row index counted from 0, so the third row posts
			// "2". Both sides go through String.valueOf, so a Long 7 in the row matches a String
			// "7" held in the context.
			String key = String.valueOf(keyField == null ? Integer.valueOf(index++) : row.get(keyField));
			boolean checked = false;
			for (Object selected : selection) {
				checked = checked || key.equals(String.valueOf(selected));
			}
			out.print("<tr><td><input type=\"checkbox\" name=\"" + StringUtil.escapeHTML(grid.getName()) + "\" value=\""
					+ StringUtil.escapeHTML(key) + "\"" + (checked ? " checked" : "") + (editable ? "" : " disabled") + "/></td>");
			for (DataGridColumn column : columns) {
				Object cell = row.get(column.getName());
				out.print("<td>" + (cell == null ? "" : StringUtil.escapeHTML(cell.toString())) + "</td>");
			}
			out.println("</tr>");
		}
		out.println("</table>");
	}
}
