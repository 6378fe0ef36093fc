/*
 * Expression function that copies a code-to-text map and drops the keys listed in the second
 * argument. The remaining entries keep the iteration order of the source map. The helper toCodes
 * turns the second argument into a list of trimmed, non-blank texts, whether it arrives as a
 * collection or as one comma-separated string.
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

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

@FunctionDescription("Returns a copy of the label values (code to text) without the given codes.")
@FunctionReturnType("Map")
@FunctionArguments({ @FunctionArgument(name = "labelValues", type = "Map", description = "The codes with their texts."), @FunctionArgument(name = "codes", type = "List", description = "The codes to remove, as a list or comma-separated.") })
@FunctionExamples(@FunctionExample(description = "Offers every status but Closed.", code = "  <param name='values' value=\"RemoveLabelValues(GetLabelValues('RT_CASE_STATUS'), 'CLOSED')\" />\n"))
public class RemoveLabelValues extends Function {
	private static final Logger LOGGER = Logger.getLogger(RemoveLabelValues.class);

	/**
	 * @return the codes of a list (each as text) or of a comma-separated text; none for null
	 */
	static List<String> toCodes(Object codes) {
		List<String> list = new ArrayList<String>();
		// A collection is iterated as given, null becomes an empty list, and any other value is
		// split on commas via toString. For example, ' OPEN, ,CLOSED' yields OPEN and CLOSED.
		for (Object code : codes instanceof Collection<?> ? (Collection<?>) codes : codes == null ? new ArrayList<Object>()
				: Arrays.asList(codes.toString().split(","))) {
			// Null and blank entries are dropped. Collection elements are kept as their trimmed
			// toString text, so the list holds only Strings.
			if (code != null && code.toString().trim().length() > 0) {
				list.add(code.toString().trim());
			}
		}
		return list;
	}

	@Override
	public Object evaluate(Object... args) throws EvaluationException {
		if (args == null || args.length != getArgumentCount()) {
			throw new EvaluationException("RemoveLabelValues requires 2 parameters (labelValues, codes)");
		}
		// The LinkedHashMap copy leaves the caller's map untouched and keeps its order. A first
		// argument that is not a Map throws ClassCastException, and a null one makes the
		// constructor throw NullPointerException.
		LinkedHashMap<Object, Object> values = new LinkedHashMap<Object, Object>((Map<?, ?>) args[0]);
		// Removing through the key set removes whole entries. The codes are Strings, so a map
		// keyed by Integer 1 keeps that entry even when '1' is listed, because equals across the
		// two types is false.
		values.keySet().removeAll(toCodes(args[1]));
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug(String.format("without %s: %s", args[1], values.keySet()));
		}
		// The copy is returned even when every entry was removed, as an empty map.
		return values;
	}

	public int getArgumentCount() {
		return 2;
	}
}
