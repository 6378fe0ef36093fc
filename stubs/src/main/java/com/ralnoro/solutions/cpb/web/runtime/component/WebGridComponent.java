/* Stand-in for the screen framework: a screen component that draws a data grid; by default as a plain HTML table. */
package com.ralnoro.solutions.cpb.web.runtime.component;

import com.ralnoro.solutions.cpb.runtime.EvaluationException;
import com.ralnoro.solutions.cpb.runtime.UIContext;
import com.ralnoro.solutions.cpb.runtime.component.ScreenComponent;
import com.ralnoro.solutions.cpb.screendefs.DataGrid;
import com.ralnoro.solutions.cpb.screendefs.DataGridColumn;
import com.ralnoro.solutions.cpb.screendefs.DataGridColumnRenderer;
import com.ralnoro.solutions.cpb.screendefs.DataGridServerSideColumnRenderer;
import com.ralnoro.solutions.cpb.screendefs.ExportableValueDataGridColumnRenderer;
import com.ralnoro.solutions.cpb.util.HyperlinkInfo;
import com.ralnoro.solutions.cpb.web.runtime.DataGridRenderContext;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspWriter;

import org.apache.commons.lang.StringEscapeUtils;

public abstract class WebGridComponent extends ScreenComponent {
	public WebGridComponent(String name) {
		super(name);
	}

	/** The id of the store a component installs for a grid itself: "_SAS.STORE." and the grid's name. */
	public static String getImplicitDataStoreID(DataGrid grid) {
		return "_SAS.STORE." + grid.getName();
	}

	/** Called before the component draws a grid of the page, to add what the page needs. */
	public void init(HttpServletRequest request) {
	}

	/** Called when a context initialises a screen holding a grid of this component that has no store. */
	public void initializeDataGrid(DataGrid grid) {
	}

	public void render(DataGridRenderContext renderContext) throws IOException, ServletException, EvaluationException {
		writeTable(renderContext);
	}

	/** Columns exported besides the grid's own; none by default. */
	public List<DataGridColumn> getExtraColumnsToExport(DataGrid grid, UIContext uiContext) throws EvaluationException {
		return null;
	}

	/** Writes the grid's filtered rows as an HTML table, each cell through its column's renderer where it gives a value. */
	public static void writeTable(DataGridRenderContext rc) throws IOException, EvaluationException {
		UIContext uiContext = rc.getUIContext();
		DataGrid grid = rc.getDataGrid();
		JspWriter out = rc.getOut();
		List<DataGridColumn> columns = grid.getDataGridColumns(uiContext);
		out.print("<table class=\"datagrid\" id=\"" + escape(grid.getID()) + "\"><tr>");
		for (DataGridColumn column : columns) {
			out.print("<th>" + escape(column.getHeader(uiContext)) + "</th>");
		}
		out.println("</tr>");
		for (Map<String, Object> row : grid.getData(uiContext)) {
			Map<String, Object> rowData = new HashMap<String, Object>(row);
			out.print("<tr>");
			for (DataGridColumn column : columns) {
				out.print("<td>" + cell(column, rowData, rc) + "</td>");
			}
			out.println("</tr>");
		}
		out.println("</table>");
	}

	private static String cell(DataGridColumn column, Map<String, Object> rowData, DataGridRenderContext rc) {
		String name = column.getName();
		DataGridColumnRenderer renderer = column.getRenderer(rc.getUIContext(), rc.getDataGrid().getName());
		Object value = rowData.get(name);
		if (renderer instanceof DataGridServerSideColumnRenderer) {
			((DataGridServerSideColumnRenderer) renderer).massage(rowData, name, rc.getRequest().getLocale());
			if (rowData.get("__SAS__displayVal_" + name) != null) {
				value = rowData.get("__SAS__displayVal_" + name);
			}
		} else if (renderer instanceof ExportableValueDataGridColumnRenderer && value != null) {
			value = ((ExportableValueDataGridColumnRenderer) renderer).getExportableValue(value, rowData);
		}
		if (value instanceof HyperlinkInfo) {
			HyperlinkInfo link = (HyperlinkInfo) value;
			return "<a href=\"" + escape(link.href) + "\">" + escape(link.label) + "</a>";
		}
		return escape(value);
	}

	private static String escape(Object value) {
		return value == null ? "" : StringEscapeUtils.escapeHtml(value.toString());
	}
}
