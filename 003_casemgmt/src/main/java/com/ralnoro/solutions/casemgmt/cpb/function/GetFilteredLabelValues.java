/*
 * Looks up a reference table's code-to-text map through the reference table service and narrows it
 * to the codes given as the second argument. The codes that remain keep the table's order.
 * RemoveLabelValues.toCodes turns the codes argument into a code collection, and the narrowed map
 * is what the expression returns.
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

@FunctionDescription("Returns those of the given codes that are active codes of the reference table, with their texts, in the table's order.")
@FunctionReturnType("Map")
@FunctionArguments({ @FunctionArgument(name = "referenceTable", type = "String", description = "The name of the reference table."), @FunctionArgument(name = "codes", type = "List", description = "The codes to keep, as a list or comma-separated.") })
@FunctionExamples(@FunctionExample(description = "Offers only the open statuses.", code = "  <param name='values' value=\"GetFilteredLabelValues('RT_CASE_STATUS', 'OPEN,REOPEN')\" />\n"))
public class GetFilteredLabelValues extends Function {
	private static final Logger LOGGER = Logger.getLogger(GetFilteredLabelValues.class);

	@Override
	public Object evaluate(Object... args) throws EvaluationException {
		// A null or wrong-length argument array fails the evaluation before any service call is
		// made.
		if (args == null || args.length != getArgumentCount()) {
			throw new EvaluationException("GetFilteredLabelValues requires 2 parameters (referenceTable, codes)");
		}
		LinkedHashMap<String, String> values = ServiceLocator.getReferenceTableService().getReferenceTableValues(String.valueOf(args[0]), false);
		// retainAll on the key set removes every entry whose code is not among the given ones, and
		// a given code the table lacks adds nothing. Example: a table with OPEN, CLOSED and
		// REOPEN, given the codes OPEN and REOPEN, keeps OPEN and REOPEN in that order.
		values.keySet().retainAll(RemoveLabelValues.toCodes(args[1]));
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug(String.format("%s filtered by %s: %s", args[0], args[1], values.keySet()));
		}
		return values;
	}

	public int getArgumentCount() {
		return 2;
	}
}
