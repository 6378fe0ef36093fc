/*
 * Stand-in for the screen framework: finds column renderer factories (the built-in date ones and every
 * DataGridColumnRendererFactory bean of the web application's root Spring context) and writes the
 * JavaScript of column renderers into a page, each function once per UI context.
 */
package com.ralnoro.solutions.cpb.web.datagrid;

import com.ralnoro.solutions.cpb.runtime.UIContext;
import com.ralnoro.solutions.cpb.screendefs.DataGridColumn;
import com.ralnoro.solutions.cpb.screendefs.DataGridColumnRenderer;
import com.ralnoro.solutions.cpb.web.datagrid.renderer.DataGridDateColumnRendererFactory;
import com.ralnoro.solutions.cpb.web.datagrid.renderer.DataGridDateTimeColumnRenderer;
import com.ralnoro.solutions.cpb.web.runtime.DataGridRenderContext;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.ListableBeanFactory;

public final class DataGridRenderer {
	private static final String INSERTED_KEY = "cpb_DATA_GRID_RENDERER_INSERTED_COLUMN_RENDERERS";

	private static final String ROOT_SPRING_CONTEXT = "org.springframework.web.context.WebApplicationContext.ROOT";

	private DataGridRenderer() {
	}

	/** The renderer for a column, or null when no factory is registered under the renderer id. */
	public static DataGridColumnRenderer createColumnRenderer(UIContext uiContext, String rendererId, String gridName,
			String colName, String args) {
		if ("sas_dateTimeRenderer".equals(rendererId)) {
			return new DataGridDateTimeColumnRenderer(rendererId, true);
		}
		DataGridColumnRendererFactory dateFactory = new DataGridDateColumnRendererFactory();
		if (dateFactory.getRendererId().equals(rendererId)) {
			return dateFactory.createColumnRenderer(rendererId, gridName, colName, args);
		}
		Object request = uiContext == null ? null : uiContext.getValue("REQUEST");
		Object spring = request instanceof HttpServletRequest
				? ((HttpServletRequest) request).getServletContext().getAttribute(ROOT_SPRING_CONTEXT) : null;
		if (spring instanceof ListableBeanFactory) {
			for (DataGridColumnRendererFactory factory : ((ListableBeanFactory) spring)
					.getBeansOfType(DataGridColumnRendererFactory.class).values()) {
				if (factory.getRendererId().equals(rendererId)) {
					return factory.createColumnRenderer(rendererId, gridName, colName, args);
				}
			}
		}
		return null;
	}

	public static void insertJavaScriptForColumnRenderers(DataGridRenderContext rc) throws IOException {
		for (DataGridColumn column : rc.getDataGrid().getDataGridColumns(rc.getUIContext())) {
			insertJavaScriptForColumnRenderer(rc, column, true);
		}
	}

	/** Writes the column renderer's function, in a script element when withScriptTag, unless the context has it already. */
	@SuppressWarnings("unchecked")
	public static void insertJavaScriptForColumnRenderer(DataGridRenderContext rc, DataGridColumn column, boolean withScriptTag)
			throws IOException {
		UIContext uiContext = rc.getUIContext();
		DataGridColumnRenderer renderer = column.getRenderer(uiContext, rc.getDataGrid().getName());
		if (renderer == null) {
			return;
		}
		Set<String> inserted = (Set<String>) uiContext.getValue(INSERTED_KEY);
		if (inserted == null) {
			inserted = new HashSet<String>();
			uiContext.setValue(INSERTED_KEY, inserted);
		}
		if (inserted.add(renderer.getFunctionName(uiContext))) {
			rc.getOut().println((withScriptTag ? "<script>" : "") + renderer.getJavaScriptFunction(uiContext)
					+ (withScriptTag ? "</script>" : ""));
		}
	}
}
