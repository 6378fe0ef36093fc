/*
 * Tells expressions whether the current HTTP request carries a named parameter. It takes the
 * servlet request that the UI context holds under REQUEST and looks the name up in its parameter
 * map.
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

@FunctionDescription("Tells whether the current request carries a parameter with the given name (even a blank one).")
@FunctionReturnType("Boolean")
@FunctionArguments({ @FunctionArgument(name = "name", type = "String", description = "The name of the request parameter.") })
@FunctionExamples(@FunctionExample(description = "Sets a flag when the page was opened from a search.", code = "  <set name=\"TEMP.FROM_SEARCH\" value=\"HasRequestParam('searchId')\" />\n"))
public class HasRequestParam extends Function {
	private static final Logger LOGGER = Logger.getLogger(HasRequestParam.class);

	@Override
	public Object evaluate(Object... args) throws EvaluationException {
		// Exactly one argument, the parameter name, is accepted.
		if (args == null || args.length != getArgumentCount()) {
			throw new EvaluationException("HasRequestParam requires 1 parameter, the name of the request parameter");
		}
		// Testing the parameter map's keys, rather than whether getParameter returns a value,
		// counts a parameter sent blank, e.g. ?searchId=, as present. The REQUEST context value
		// must hold an HttpServletRequest for the cast to succeed.
		boolean present = ((HttpServletRequest) getContext().getValue("REQUEST")).getParameterMap().containsKey(String.valueOf(args[0]));
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug(String.format("request parameter %s present: %s", args[0], present));
		}
		return Boolean.valueOf(present);
	}

	public int getArgumentCount() {
		return 1;
	}
}
