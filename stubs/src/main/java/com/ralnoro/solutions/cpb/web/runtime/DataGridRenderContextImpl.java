/* Stand-in for the screen framework: a data grid render context. */
package com.ralnoro.solutions.cpb.web.runtime;

import com.ralnoro.solutions.cpb.runtime.EvaluationException;
import com.ralnoro.solutions.cpb.runtime.FieldParameters;
import com.ralnoro.solutions.cpb.runtime.FieldParametersImpl;
import com.ralnoro.solutions.cpb.runtime.UIContext;
import com.ralnoro.solutions.cpb.screendefs.DataGrid;
import com.ralnoro.solutions.cpb.screendefs.Screen;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.PageContext;

public class DataGridRenderContextImpl implements DataGridRenderContext {
	private final PageContext pageContext;
	private final UIContext uiContext;
	private final boolean printMode;
	private DataGrid dataGrid;
	private Screen screen;
	private FieldParameters parameters;
	private boolean readOnly;
	private boolean enabled = true;
	private boolean initiallyLoadData;

	public DataGridRenderContextImpl(PageContext pageContext, UIContext uiContext, DataGrid dataGrid, boolean printMode) {
		this.pageContext = pageContext;
		this.uiContext = uiContext;
		this.dataGrid = dataGrid;
		this.printMode = printMode;
		this.screen = dataGrid == null ? null : dataGrid.getScreen();
	}

	public DataGrid getDataGrid() {
		return dataGrid;
	}

	public void setDataGrid(DataGrid dataGrid) {
		this.dataGrid = dataGrid;
	}

	public Screen getScreen() {
		return screen;
	}

	public void setScreen(Screen screen) {
		this.screen = screen;
	}

	public FieldParameters getParameters() throws EvaluationException {
		return parameters != null ? parameters : new FieldParametersImpl(dataGrid.getParameters(uiContext));
	}

	public void setFieldParameters(FieldParameters parameters) {
		this.parameters = parameters;
	}

	public UIContext getUIContext() {
		return uiContext;
	}

	public boolean isPrintMode() {
		return printMode;
	}

	public boolean isDataGridReadOnly() {
		return readOnly;
	}

	public void setDataGridReadOnly(boolean readOnly) {
		this.readOnly = readOnly;
	}

	public boolean isDataGridEnabled() {
		return enabled;
	}

	public void setDataGridEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public boolean isInitiallyLoadData() {
		return initiallyLoadData;
	}

	public void setInitiallyLoadData(boolean initiallyLoadData) {
		this.initiallyLoadData = initiallyLoadData;
	}

	public JspWriter getOut() {
		return pageContext.getOut();
	}

	public HttpServletRequest getRequest() {
		return pageContext != null ? (HttpServletRequest) pageContext.getRequest()
				: (HttpServletRequest) uiContext.getValue("REQUEST");
	}

	public PageContext getPageContext() {
		return pageContext;
	}
}
