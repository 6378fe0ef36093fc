/*
 * Gives expressions the codes of a reference table as a list: the reference table service returns
 * the table's values as a map, and only its keys are kept, in the map's iteration order.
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

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

@FunctionDescription("Returns the active codes of a reference table, in the table's order.")
@FunctionReturnType("List")
@FunctionArguments({ @FunctionArgument(name = "referenceTable", type = "String", description = "The name of the reference table.") })
@FunctionExamples(@FunctionExample(description = "Offers the priorities as plain values.", code = "  <param name='values' value=\"GetValueList('RT_PRIORITY')\" />\n"))
public class GetValueList extends Function {
	private static final Logger LOGGER = Logger.getLogger(GetValueList.class);

	@Override
	public Object evaluate(Object... args) throws EvaluationException {
		// Exactly one argument, the table name, is accepted; null or any other count is an error.
		if (args == null || args.length != getArgumentCount()) {
			throw new EvaluationException("GetValueList requires 1 parameter, the name of the reference table");
		}
		// The false flag is passed unchanged to getReferenceTableValues; the key set is copied
		// into a new ArrayList, so the result is a standalone list and changes to it leave the
		// service's map alone.
		List<String> codes = new ArrayList<String>(ServiceLocator.getReferenceTableService().getReferenceTableValues(String.valueOf(args[0]), false).keySet());
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug(String.format("%s: %s", args[0], codes));
		}
		return codes;
	}

	public int getArgumentCount() {
		return 1;
	}
}
