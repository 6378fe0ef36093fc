package com.ralnoro.solutions.casemgmt.cpb.function;

import com.ralnoro.solutions.cpb.docs.FunctionArgument;
import com.ralnoro.solutions.cpb.docs.FunctionArguments;
import com.ralnoro.solutions.cpb.docs.FunctionDescription;
import com.ralnoro.solutions.cpb.docs.FunctionExample;
import com.ralnoro.solutions.cpb.docs.FunctionExamples;
import com.ralnoro.solutions.cpb.docs.FunctionReturnType;
import com.ralnoro.solutions.cpb.expr.function.Function;
import com.ralnoro.solutions.cpb.runtime.EvaluationException;
import com.ralnoro.solutions.cpb.runtime.UIContext;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import org.apache.log4j.Logger;

@FunctionDescription("Returns label values (value to text) from two columns of a table held in the UI context: each distinct value of the first with the text of the second in the same row.")
@FunctionReturnType("Map")
@FunctionArguments({ @FunctionArgument(name = "valueField", type = "String", description = "The TABLE.FIELD list of the values."), @FunctionArgument(name = "labelField", type = "String", description = "The TABLE.FIELD list of the texts (may be the same).") })
@FunctionExamples(@FunctionExample(description = "Offers the accounts of the report.", code = "  <param name='values' value=\"GetDropdownListFromFieldValues('X_ACCOUNT.X_ACCOUNT_RK', 'X_ACCOUNT.X_ACCOUNT_ID')\" />\n"))
public class GetDropdownListFromFieldValues extends Function {
	private static final Logger LOGGER = Logger.getLogger(GetDropdownListFromFieldValues.class);

	@Override
	public Object evaluate(Object... args) throws EvaluationException {
		if (args == null || args.length != getArgumentCount()) {
			throw new EvaluationException("GetDropdownListFromFieldValues requires 2 parameters (valueField, labelField)");
		}
		UIContext uiContext = getContext();
		List<?> values = uiContext.getValue(String.valueOf(args[0])) instanceof List<?> ? (List<?>) uiContext.getValue(String.valueOf(args[0])) : new ArrayList<Object>();
		List<?> labels = uiContext.getValue(String.valueOf(args[1])) instanceof List<?> ? (List<?>) uiContext.getValue(String.valueOf(args[1])) : new ArrayList<Object>();
		LinkedHashMap<String, String> items = new LinkedHashMap<String, String>();
		for (int i = 0; i < values.size(); i++) {
			if (values.get(i) != null && !items.containsKey(values.get(i).toString())) {
				items.put(values.get(i).toString(), i < labels.size() && labels.get(i) != null ? labels.get(i).toString() : values.get(i).toString());
			}
		}
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug(String.format("%s / %s: %s", args[0], args[1], items));
		}
		return items;
	}

	public int getArgumentCount() {
		return 2;
	}
}
