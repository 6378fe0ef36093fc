/*
 * Reads a value from the evaluation context under a name computed at run time. evaluate checks for
 * one argument, turns it into text and returns what getContext().getValue gives for that name,
 * unchanged.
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

import org.apache.log4j.Logger;

@FunctionDescription("Returns the value held in the UI context under the given name (null when there is none).")
@FunctionReturnType("Object")
@FunctionArguments({ @FunctionArgument(name = "name", type = "String", description = "The name of the value.") })
@FunctionExamples(@FunctionExample(description = "Reads a value whose name is built at run time.", code = "  <set name=\"TEMP.VALUE\" value=\"GetContextValue('CASE.' + TEMP.FIELD_NAME)\" />\n"))
public class GetContextValue extends Function {
	private static final Logger LOGGER = Logger.getLogger(GetContextValue.class);

	@Override
	public Object evaluate(Object... args) throws EvaluationException {
		if (args == null || args.length != getArgumentCount()) {
			throw new EvaluationException("GetContextValue requires 1 parameter, the name of the value");
		}
		// String.valueOf turns any argument into text, so a number becomes its digits and a null
		// argument becomes the name "null" instead of failing.
		Object value = getContext().getValue(String.valueOf(args[0]));
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug(String.format("%s = %s", args[0], value));
		}
		// No conversion is applied; the caller gets the stored object with its own type.
		return value;
	}

	public int getArgumentCount() {
		return 1;
	}
}
