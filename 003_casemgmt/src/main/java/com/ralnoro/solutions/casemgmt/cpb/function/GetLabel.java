/*
 * Looks up the text of one code in a reference table through the reference table service and
 * returns it, logging the lookup at debug level. A null code short-circuits to null without
 * calling the service.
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

import org.apache.log4j.Logger;

@FunctionDescription("Returns the text of a code of a reference table in the user's locale (null for no code or an unknown one).")
@FunctionReturnType("String")
@FunctionArguments({ @FunctionArgument(name = "referenceTable", type = "String", description = "The name of the reference table."), @FunctionArgument(name = "code", type = "String", description = "The code.") })
@FunctionExamples(@FunctionExample(description = "Shows the text of the case type.", code = "  <set name='TEMP.TYPE_LABEL' value=\"GetLabel('RT_CASE_TYPE', CASE.CASE_TYPE_CD)\" />\n"))
public class GetLabel extends Function {
	private static final Logger LOGGER = Logger.getLogger(GetLabel.class);

	@Override
	public Object evaluate(Object... args) throws EvaluationException {
		if (args == null || args.length != getArgumentCount()) {
			throw new EvaluationException("GetLabel requires 2 parameters (referenceTable, code)");
		}
		// Both arguments pass through String.valueOf, so a numeric code such as 5 is looked up as
		// 5 and a null table name as the text null. Whether an unknown code gives null rests on
		// getReferenceTableValue.
		String label = args[1] == null ? null
				: ServiceLocator.getReferenceTableService().getReferenceTableValue(String.valueOf(args[0]), String.valueOf(args[1]));
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug(String.format("%s code %s = %s", args[0], args[1], label));
		}
		return label;
	}

	public int getArgumentCount() {
		return 2;
	}
}
