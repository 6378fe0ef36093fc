package com.ralnoro.solutions.casemgmt.cpb.component;

import com.ralnoro.fsd.shared.util.StringUtil;
import com.ralnoro.solutions.casemgmt.i18n.AppProperties;
import com.ralnoro.solutions.cpb.runtime.EvaluationException;
import com.ralnoro.solutions.cpb.runtime.UIContext;
import com.ralnoro.solutions.cpb.screendefs.BasicDataGridColumn;
import com.ralnoro.solutions.cpb.screendefs.DataGrid;
import com.ralnoro.solutions.cpb.screendefs.DataGridColumn;
import com.ralnoro.solutions.cpb.screendefs.DataStore;
import com.ralnoro.solutions.cpb.screendefs.GridAction;
import com.ralnoro.solutions.cpb.web.runtime.DataGridRenderContext;
import com.ralnoro.solutions.cpb.web.runtime.component.WebGridComponent;

import java.io.IOException;
import java.util.Locale;

import javax.servlet.ServletException;
import javax.servlet.jsp.JspWriter;

/**
 * A data grid component of the application. A grid without a data store gets the one the component
 * makes for it ({@link #createDataStore}); the grid is written with its actions (none in print mode or
 * when read-only) and its rows.
 */
public abstract class AbstractECMGridComponent extends WebGridComponent {

	/** The client-side (AMD) module of the component. */
	private final String module;

	/**
	 * The module is only kept and handed out by getModule.
	 */
	protected AbstractECMGridComponent(String name, String module) {
		super(name);
		this.module = module;
	}

	public String getModule() {
		return module;
	}

	/** The implicit store of a grid that has none; none by default. */
	protected DataStore createDataStore(DataGridRenderContext rc) throws EvaluationException {
		return null;
	}

	/** Installs the implicit store when the grid has none and returns the grid's store. */
	protected DataStore getOrCreateDataStore(DataGridRenderContext rc) throws EvaluationException {
		DataGrid grid = rc.getDataGrid();
		// The store is made only while the grid has none, so later draws reuse it. The default
		// createDataStore returns null, which leaves the grid without a store and makes this
		// return null.
		if (grid.getDataStore() == null) {
			grid.setDataStore(createDataStore(rc));
		}
		return grid.getDataStore();
	}

	@Override
	public void render(DataGridRenderContext rc) throws IOException, ServletException, EvaluationException {
		DataGrid grid = rc.getDataGrid();
		UIContext uiContext = rc.getUIContext();
		// The store goes in first, so the grid has it before anything below is written.
		getOrCreateDataStore(rc);
		possiblyAddFriendlyColumnNames(grid, uiContext);
		// Actions are written only when the grid is not printed, is enabled and is not read-only.
		if (!rc.isPrintMode() && rc.isDataGridEnabled() && !rc.isDataGridReadOnly()) {
			writeActions(rc.getOut(), grid, uiContext);
		}
		writeTable(rc);
	}

	/** Writes a button for each action of the grid. */
	protected static void writeActions(JspWriter out, DataGrid grid, UIContext uiContext) throws IOException {
		for (GridAction action : grid.getGridActions(uiContext)) {
			// The id, the onclick script and the label are all HTML-escaped; the browser unescapes
			// the script before running it.
			out.println("<button type=\"button\" id=\"" + StringUtil.escapeHTML(action.getID()) + "\" onclick=\""
					+ StringUtil.escapeHTML(action.getOnClick(uiContext)) + "\">"
					+ StringUtil.escapeHTML(action.getLabel(uiContext)) + "</button>");
		}
	}

	/**
	 * Gives each column that has no label of its own the text of "field.&lt;column name&gt;.header.txt"
	 * (lower case), where the texts have one.
	 */
	protected void possiblyAddFriendlyColumnNames(DataGrid grid, UIContext uiContext) {
		for (DataGridColumn column : grid.getDataGridColumns(uiContext)) {
			// Locale.ROOT keeps the key independent of the default locale, so "ID" always gives
			// "field.id.header.txt".
			String key = "field." + column.getName().toLowerCase(Locale.ROOT) + ".header.txt";
			// A column counts as unlabeled when its header equals its name. Only a
			// BasicDataGridColumn can be relabeled; other columns keep their header.
			if (column instanceof BasicDataGridColumn && column.getName().equals(column.getHeader(uiContext))
					&& AppProperties.hasProperty(key)) {
				((BasicDataGridColumn) column).setLabel(AppProperties.getProperty(key));
			}
		}
	}
}
