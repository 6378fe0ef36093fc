/*
 * Expression function that stores a value as an attribute of the servlet request held in the UI
 * context under REQUEST. It then returns that value, so the call can also be used inside an
 * expression.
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

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;

@FunctionDescription("Sets an attribute of the current request and returns the value set.")
@FunctionReturnType("Object")
@FunctionArguments({ @FunctionArgument(name = "name", type = "String", description = "The name of the request attribute."),
		@FunctionArgument(name = "value", type = "Object", description = "The value to set.") })
@FunctionExamples(@FunctionExample(description = "Leaves a value in the request for the page.", code = "  <call function=\"SetRequestAttr('mode', 'edit')\" />\n"))
public class SetRequestAttr extends Function {
	private static final Logger LOGGER = Logger.getLogger(SetRequestAttr.class);

	@Override
	public Object evaluate(Object... args) throws EvaluationException {
		if (args == null || args.length != getArgumentCount()) {
			throw new EvaluationException("SetRequestAttr requires 2 parameters, the name of the request attribute and its value");
		}
		// The log is written before the attribute is set, so it appears even when the cast or the
		// set that follows fails.
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug(String.format("request attribute %s := %s", args[0], args[1]));
		}
		((HttpServletRequest) getContext().getValue("REQUEST")).setAttribute(String.valueOf(args[0]), args[1]);
		// The name is passed as text via String.valueOf, while the value keeps its type. A null
		// value goes to setAttribute as null, which under the servlet API removes the attribute.
		return args[1];
	}

	public int getArgumentCount() {
		return 2;
	}
}
