/*
 * Reads a server-side attribute of the current HTTP request, which the UI context holds under the
 * name REQUEST, and returns it to the expression with its own type.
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

@FunctionDescription("Returns the attribute of the current request with the given name (null when there is none).")
@FunctionReturnType("Object")
@FunctionArguments({ @FunctionArgument(name = "name", type = "String", description = "The name of the request attribute.") })
@FunctionExamples(@FunctionExample(description = "Reads a value an action left in the request.", code = "  <set name=\"TEMP.MODE\" value=\"GetRequestAttr('mode')\" />\n"))
public class GetRequestAttr extends Function {
	private static final Logger LOGGER = Logger.getLogger(GetRequestAttr.class);

	@Override
	public Object evaluate(Object... args) throws EvaluationException {
		// One argument, the attribute name, is required.
		if (args == null || args.length != getArgumentCount()) {
			throw new EvaluationException("GetRequestAttr requires 1 parameter, the name of the request attribute");
		}
		// The context must hold an HttpServletRequest under REQUEST; if the value is missing or of
		// another type, the cast or the call throws. Attributes are objects that server code set
		// on the request, not values sent by the browser.
		Object value = ((HttpServletRequest) getContext().getValue("REQUEST")).getAttribute(String.valueOf(args[0]));
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug(String.format("request attribute %s = %s", args[0], value));
		}
		return value;
	}

	public int getArgumentCount() {
		return 1;
	}
}
