/*
 * Builds drop-down options from two lists held in the context. Each argument names a context
 * entry, which getColumn fetches. Position i of the value list pairs with position i of the label
 * list, so both lists must come from the same rows in the same order.
 */
package com.ralnoro.solutions.casemgmt.cpb.function;

import com.ralnoro.solutions.cpb.docs.FunctionArgument;
import com.ralnoro.solutions.cpb.docs.FunctionArguments;
import com.ralnoro.solutions.cpb.docs.FunctionDescription;
import com.ralnoro.solutions.cpb.docs.FunctionExample;
import com.ralnoro.solutions.cpb.docs.FunctionExamples;
import com.ralnoro.solutions.cpb.docs.FunctionReturnType;
import com.ralnoro.solutions.cpb.expr.function.Function;
import com.ralnoro.solutions.cpb.runtime.EvaluationException;

import java.util.Collections;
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
		List<?> values = getColumn(args[0]);
		List<?> labels = getColumn(args[1]);
		// LinkedHashMap keeps the options in the order of the value list.
		LinkedHashMap<String, String> items = new LinkedHashMap<String, String>();
		for (int i = 0; i < values.size(); i++) {
			Object value = values.get(i);
			// A shorter label list does not fail; positions past its end simply have no label.
			Object label = i < labels.size() ? labels.get(i) : null;
			// Null values are skipped, and only the first occurrence of a value counts, so a later
			// row cannot replace its label. Keys compare as text, so the Long 1 and the String "1"
			// are one option. Example: values [1, 2, 1, null] with labels [A, B, C, D] give {1=A,
			// 2=B}.
			if (value != null && !items.containsKey(value.toString())) {
				// A missing or null label falls back to the value's own text.
				items.put(value.toString(), String.valueOf(label == null ? value : label));
			}
		}
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug(String.format("%s / %s: %s", args[0], args[1], items));
		}
		return items;
	}

	/**
	 * @return the list held in the UI context under the name; empty when there is none
	 */
	private List<?> getColumn(Object name) {
		Object column = getContext().getValue(String.valueOf(name));
		// Anything but a List, null included, counts as an empty column, so an unknown name gives
		// an empty map instead of an error.
		return column instanceof List<?> ? (List<?>) column : Collections.emptyList();
	}

	public int getArgumentCount() {
		return 2;
	}
}
