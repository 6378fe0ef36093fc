/*
 * Stand-in for the screen framework: a data grid built in code. Given a parent grid, it takes the parent's
 * label, component, parameters and enabled/read-only state.
 */
package com.ralnoro.solutions.cpb.screendefs;

import com.ralnoro.solutions.cpb.expr.Expression;
import com.ralnoro.solutions.cpb.runtime.EvaluationException;
import com.ralnoro.solutions.cpb.runtime.UIContext;
import com.ralnoro.solutions.cpb.web.datagrid.GridDataFilterStrategy;
import com.ralnoro.solutions.cpb.web.datagrid.SelectorType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BasicDataGrid implements DataGrid {
	private final DataGrid parent;
	private final Screen screen;
	private String id;
	private String name;
	private DataStore dataStore;
	private String selectedKeyField;
	private SelectorType selectorType = SelectorType.DEFAULT;
	private List<DataGridColumn> columns = new ArrayList<DataGridColumn>();
	private List<GridAction> implicitActions = new ArrayList<GridAction>();
	private String filterExpression;
	private Integer pageSize;
	private List<Integer> pageSizeChoices;

	public BasicDataGrid(DataGrid parent, Screen screen) {
		this.parent = parent;
		this.screen = screen;
	}

	public String getID() {
		return id;
	}

	public void setID(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getLabel(UIContext uiContext) throws EvaluationException {
		return parent == null ? name : parent.getLabel(uiContext);
	}

	public String getComponentName() {
		return parent == null ? null : parent.getComponentName();
	}

	public Screen getScreen() {
		return screen;
	}

	public DataStore getDataStore() {
		return dataStore;
	}

	public void setDataStore(DataStore dataStore) {
		this.dataStore = dataStore;
	}

	public void setSelectedKeyField(String selectedKeyField) {
		this.selectedKeyField = selectedKeyField;
	}

	public String getSelectedKeyField(UIContext uiContext) {
		return selectedKeyField;
	}

	public SelectorType getSelectorType() {
		return selectorType;
	}

	public void setSelectorType(SelectorType selectorType) {
		this.selectorType = selectorType;
	}

	public void setImplicitGridActions(List<GridAction> actions, UIContext uiContext) {
		implicitActions = new ArrayList<GridAction>(actions);
	}

	public List<GridAction> getGridActions(UIContext uiContext) {
		return implicitActions;
	}

	public void setDataGridColumns(List<DataGridColumn> columns) {
		this.columns = columns;
	}

	public List<DataGridColumn> getDataGridColumns(UIContext uiContext) {
		return columns;
	}

	public List<Map<String, Object>> getData(UIContext uiContext) throws EvaluationException {
		List<Map<String, Object>> rows = dataStore == null ? null : dataStore.getData(uiContext);
		if (rows == null) {
			return Collections.emptyList();
		}
		String filter = getFilterExpression(uiContext);
		return filter == null ? rows
				: new GridDataFilterStrategy().filter(rows, uiContext, Collections.singletonList(new Expression(filter)));
	}

	public String getFilterExpression(UIContext uiContext) {
		return filterExpression;
	}

	public void setFilterExpression(String filterExpression) {
		this.filterExpression = filterExpression;
	}

	public Integer getPageSize(UIContext uiContext) {
		return pageSize;
	}

	public void setPageSize(Integer pageSize) {
		this.pageSize = pageSize;
	}

	public List<Integer> getPageSizeChoices(UIContext uiContext) {
		return pageSizeChoices;
	}

	public void setPageSizeChoices(List<Integer> pageSizeChoices) {
		this.pageSizeChoices = pageSizeChoices;
	}

	public Map<String, Object> getParameters(UIContext uiContext) throws EvaluationException {
		return parent == null ? new HashMap<String, Object>() : parent.getParameters(uiContext);
	}

	public boolean isEnabled(UIContext uiContext) throws EvaluationException {
		return parent == null || parent.isEnabled(uiContext);
	}

	public boolean isReadOnly(UIContext uiContext) throws EvaluationException {
		return parent != null && parent.isReadOnly(uiContext);
	}
}
