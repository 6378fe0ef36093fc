/*
 * Returns a reference table's code-to-text map straight from the reference table service. It makes
 * the same getReferenceTableValues call with false as GetFilteredLabelValues, but does not narrow
 * the result to chosen codes.
 */
package com.ralnoro.solutions.casemgmt.cpb.function;

import com.ralnoro.solutions.casemgmt.service.ServiceLocator;
import com.ralnoro.solutions.cpb.docs.FunctionArgument;
import com.ralnoro.solutions.cpb.docs.FunctionArguments;
import com.ralnoro.solutions.cpb.docs.FunctionDescription;
import com.ralnoro.solutions.cpb.docs.FunctionExample;
import com.ralnoro.solutions.cpb.docs.FunctionExamples;
import com.ralnoro.solutions.cpb.docs.FunctionReturnType;
import com.ralnoro.solutions.cpb.expr.function.Function;
import com.ralnoro.solutions.cpb.runtime.EvaluationException;

import java.util.LinkedHashMap;

import org.apache.log4j.Logger;

@FunctionDescription("Returns the active codes of a reference table with their texts (code to text), in the table's order.")
@FunctionReturnType("Map")
@FunctionArguments({ @FunctionArgument(name = "referenceTable", type = "String", description = "The name of the reference table.") })
@FunctionExamples(@FunctionExample(description = "Offers the case statuses.", code = "  <param name='values' value=\"GetLabelValues('RT_CASE_STATUS')\" />\n"))
public class GetLabelValues extends Function {
	private static final Logger LOGGER = Logger.getLogger(GetLabelValues.class);

	@Override
	public Object evaluate(Object... args) throws EvaluationException {
		if (args == null || args.length != getArgumentCount()) {
			throw new EvaluationException("GetLabelValues requires 1 parameter, the name of the reference table");
		}
		// The map is returned as the service gives it. Being a LinkedHashMap, it iterates in the
		// order the service filled it, which sets the order of the offered values. Only its keys
		// are logged.
		LinkedHashMap<String, String> values = ServiceLocator.getReferenceTableService().getReferenceTableValues(String.valueOf(args[0]), false);
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug(String.format("%s: %s", args[0], values.keySet()));
		}
		return values;
	}

	public int getArgumentCount() {
		return 1;
	}
}
