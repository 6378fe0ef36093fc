/*
 * Maps a directive name to a URL text. evaluate checks for one argument, searches the directive
 * service by that name and returns the first match as a string, or null when nothing matches.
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

import java.util.List;

import org.apache.log4j.Logger;

@FunctionDescription("Returns the URL of the named directive of the installation, or null when no such directive is installed.")
@FunctionReturnType("String")
@FunctionArguments({ @FunctionArgument(name = "directiveName", type = "String", description = "The name of the directive.") })
@FunctionExamples(@FunctionExample(description = "Links a feature installed beside the application.", code = "  <param name=\"url\" value=\"GetDirectiveUrl('Directive.SNA')\" />\n"))
public class GetDirectiveUrl extends Function {
	private static final Logger LOGGER = Logger.getLogger(GetDirectiveUrl.class);

	@Override
	public Object evaluate(Object... args) throws EvaluationException {
		if (args == null || args.length != getArgumentCount()) {
			throw new EvaluationException("GetDirectiveUrl requires 1 parameter, the name of the directive");
		}
		// The argument is turned into text first, so a null argument is searched for as "null".
		List<?> directives = ServiceLocator.getDirectiveService().find(String.valueOf(args[0]));
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug(String.format("directive %s: %s", args[0], directives));
		}
		// A null result and an empty result both give null. Otherwise only the first element
		// counts and further matches are ignored. Its toString supplies the text, and a null first
		// element becomes "null" rather than null.
		return directives == null || directives.isEmpty() ? null : String.valueOf(directives.get(0));
	}

	public int getArgumentCount() {
		return 1;
	}
}
