/* Stand-in for the screen framework: a data grid of a screen: columns, actions, parameters and the store of its rows. */
package com.ralnoro.solutions.cpb.screendefs;

import com.ralnoro.solutions.cpb.runtime.EvaluationException;
import com.ralnoro.solutions.cpb.runtime.UIContext;
import com.ralnoro.solutions.cpb.web.datagrid.SelectorType;

import java.util.List;
import java.util.Map;

public interface DataGrid {
	String getID();

	String getName();

	String getLabel(UIContext uiContext) throws EvaluationException;

	/** The name of the screen component that draws the grid, or null for a plain grid. */
	String getComponentName();

	Screen getScreen();

	DataStore getDataStore();

	void setDataStore(DataStore dataStore);

	void setSelectedKeyField(String selectedKeyField);

	String getSelectedKeyField(UIContext uiContext);

	SelectorType getSelectorType();

	/** Actions a component adds to those of the definition. */
	void setImplicitGridActions(List<GridAction> actions, UIContext uiContext);

	List<GridAction> getGridActions(UIContext uiContext);

	List<DataGridColumn> getDataGridColumns(UIContext uiContext);

	/** The rows of the store that pass the grid's filter expression. */
	List<Map<String, Object>> getData(UIContext uiContext) throws EvaluationException;

	String getFilterExpression(UIContext uiContext);

	Integer getPageSize(UIContext uiContext);

	List<Integer> getPageSizeChoices(UIContext uiContext);

	/** The grid's parameters, evaluated against the context. */
	Map<String, Object> getParameters(UIContext uiContext) throws EvaluationException;

	boolean isEnabled(UIContext uiContext) throws EvaluationException;

	boolean isReadOnly(UIContext uiContext) throws EvaluationException;
}
