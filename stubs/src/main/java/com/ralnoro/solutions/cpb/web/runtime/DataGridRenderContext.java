/* Stand-in for the screen framework: what a grid component gets to draw one data grid. */
package com.ralnoro.solutions.cpb.web.runtime;

import com.ralnoro.solutions.cpb.runtime.EvaluationException;
import com.ralnoro.solutions.cpb.runtime.FieldParameters;
import com.ralnoro.solutions.cpb.runtime.UIContext;
import com.ralnoro.solutions.cpb.screendefs.DataGrid;
import com.ralnoro.solutions.cpb.screendefs.Screen;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.PageContext;

public interface DataGridRenderContext {
	DataGrid getDataGrid();

	void setDataGrid(DataGrid dataGrid);

	Screen getScreen();

	void setScreen(Screen screen);

	/** The parameters set, or else the grid's parameters evaluated against the UI context. */
	FieldParameters getParameters() throws EvaluationException;

	void setFieldParameters(FieldParameters parameters);

	UIContext getUIContext();

	boolean isPrintMode();

	boolean isDataGridReadOnly();

	void setDataGridReadOnly(boolean readOnly);

	boolean isDataGridEnabled();

	void setDataGridEnabled(boolean enabled);

	boolean isInitiallyLoadData();

	void setInitiallyLoadData(boolean initiallyLoadData);

	JspWriter getOut();

	/** The page's request, or else the UI context's "REQUEST". */
	HttpServletRequest getRequest();

	PageContext getPageContext();
}
