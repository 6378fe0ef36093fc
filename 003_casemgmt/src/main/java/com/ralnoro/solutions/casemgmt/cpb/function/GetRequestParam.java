/*
 * Reads a parameter of the current HTTP request, which the UI context holds under the name
 * REQUEST, and returns its string value to the expression.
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

@FunctionDescription("Returns the (first) value of the current request's parameter with the given name (null when it was not sent).")
@FunctionReturnType("String")
@FunctionArguments({ @FunctionArgument(name = "name", type = "String", description = "The name of the request parameter.") })
@FunctionExamples(@FunctionExample(description = "Reads the parent key passed in the URL.", code = "  <set name=\"TEMP.PARENT_RK\" value=\"GetRequestParam('parentKey')\" />\n"))
public class GetRequestParam extends Function {
	private static final Logger LOGGER = Logger.getLogger(GetRequestParam.class);

	@Override
	public Object evaluate(Object... args) throws EvaluationException {
		// One argument, the parameter name, is required.
		if (args == null || args.length != getArgumentCount()) {
			throw new EvaluationException("GetRequestParam requires 1 parameter, the name of the request parameter");
		}
		// The context must hold an HttpServletRequest under REQUEST, or the cast or the call
		// throws. getParameter gives the first of several values sent under one name, taken from
		// the query string or form body, so the result is a String or null.
		String value = ((HttpServletRequest) getContext().getValue("REQUEST")).getParameter(String.valueOf(args[0]));
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug(String.format("request parameter %s = %s", args[0], value));
		}
		return value;
	}

	public int getArgumentCount() {
		return 1;
	}
}
