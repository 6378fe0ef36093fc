/* Stand-in for the screen framework: a data grid written in the UI definition, its parameters and states being expressions. */
package com.ralnoro.solutions.cpb.screendefs.xml;

import com.ralnoro.solutions.cpb.expr.Expression;
import com.ralnoro.solutions.cpb.runtime.EvaluationException;
import com.ralnoro.solutions.cpb.runtime.UIContext;
import com.ralnoro.solutions.cpb.screendefs.BasicDataGrid;
import com.ralnoro.solutions.cpb.screendefs.GridAction;
import com.ralnoro.solutions.cpb.screendefs.Screen;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class XMLDataGrid extends BasicDataGrid {
	private final String label;
	private final String componentName;
	private final String enabled;
	private final String readOnly;
	private final Map<String, String> parameters = new LinkedHashMap<String, String>();
	private final List<GridAction> actions = new ArrayList<GridAction>();

	public XMLDataGrid(Screen screen, String name, String label, String componentName, String enabled, String readOnly) {
		super(null, screen);
		setID(name);
		setName(name);
		this.label = label;
		this.componentName = componentName;
		this.enabled = enabled;
		this.readOnly = readOnly;
	}

	@Override
	public String getLabel(UIContext uiContext) {
		return label == null ? getName() : label;
	}

	@Override
	public String getComponentName() {
		return componentName;
	}

	/** Parameter expressions by name. */
	public Map<String, String> getParameterExpressions() {
		return parameters;
	}

	public void addGridAction(GridAction action) {
		actions.add(action);
	}

	/** The actions of the definition, then those the component added. */
	@Override
	public List<GridAction> getGridActions(UIContext uiContext) {
		List<GridAction> all = new ArrayList<GridAction>(actions);
		all.addAll(super.getGridActions(uiContext));
		return all;
	}

	@Override
	public Map<String, Object> getParameters(UIContext uiContext) throws EvaluationException {
		Map<String, Object> values = new LinkedHashMap<String, Object>();
		for (Map.Entry<String, String> parameter : parameters.entrySet()) {
			values.put(parameter.getKey(), new Expression(parameter.getValue()).evaluate(uiContext));
		}
		return values;
	}

	@Override
	public boolean isEnabled(UIContext uiContext) throws EvaluationException {
		return enabled == null || Expression.isTrue(new Expression(enabled).evaluate(uiContext));
	}

	@Override
	public boolean isReadOnly(UIContext uiContext) throws EvaluationException {
		return readOnly != null && Expression.isTrue(new Expression(readOnly).evaluate(uiContext));
	}
}
