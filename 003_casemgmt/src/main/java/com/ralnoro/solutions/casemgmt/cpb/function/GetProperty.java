/*
 * Resolves a localized application text by key through AppProperties and returns it to the
 * expression unchanged, logging the pair at debug level.
 */
package com.ralnoro.solutions.casemgmt.cpb.function;

import com.ralnoro.solutions.casemgmt.i18n.AppProperties;
import com.ralnoro.solutions.cpb.docs.FunctionArgument;
import com.ralnoro.solutions.cpb.docs.FunctionArguments;
import com.ralnoro.solutions.cpb.docs.FunctionDescription;
import com.ralnoro.solutions.cpb.docs.FunctionExample;
import com.ralnoro.solutions.cpb.docs.FunctionExamples;
import com.ralnoro.solutions.cpb.docs.FunctionReturnType;
import com.ralnoro.solutions.cpb.expr.function.Function;
import com.ralnoro.solutions.cpb.runtime.EvaluationException;

import org.apache.log4j.Logger;

@FunctionDescription("Returns the application text of the key in the user's locale (???key??? when there is none).")
@FunctionReturnType("String")
@FunctionArguments({ @FunctionArgument(name = "key", type = "String", description = "The key of the text.") })
@FunctionExamples(@FunctionExample(description = "Describes the rows of a grid.", code = "  <param name='rowTypeDescription' value=\"GetProperty('rowTypeDescription.account.txt')\" />\n"))
public class GetProperty extends Function {
	private static final Logger LOGGER = Logger.getLogger(GetProperty.class);

	@Override
	public Object evaluate(Object... args) throws EvaluationException {
		// One argument, the text key, is required.
		if (args == null || args.length != getArgumentCount()) {
			throw new EvaluationException("GetProperty requires 1 parameter, the key of the text");
		}
		// AppProperties chooses the locale and what a missing key gives; this function neither
		// checks nor replaces what comes back. A null argument becomes the key "null" through
		// String.valueOf.
		String text = AppProperties.getProperty(String.valueOf(args[0]));
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug(String.format("text %s = %s", args[0], text));
		}
		return text;
	}

	// Must agree with the check at the top of evaluate.
	public int getArgumentCount() {
		return 1;
	}
}
