/*
 * Expression function that maps one user id to the display name UserDisplayUtil gives for it,
 * logging the pair at debug level.
 */
package com.ralnoro.solutions.casemgmt.cpb.function;

import com.ralnoro.solutions.casemgmt.util.UserDisplayUtil;
import com.ralnoro.solutions.cpb.docs.FunctionArgument;
import com.ralnoro.solutions.cpb.docs.FunctionArguments;
import com.ralnoro.solutions.cpb.docs.FunctionDescription;
import com.ralnoro.solutions.cpb.docs.FunctionExample;
import com.ralnoro.solutions.cpb.docs.FunctionExamples;
import com.ralnoro.solutions.cpb.docs.FunctionReturnType;
import com.ralnoro.solutions.cpb.expr.function.Function;
import com.ralnoro.solutions.cpb.runtime.EvaluationException;

import org.apache.log4j.Logger;

@FunctionDescription("Returns the display name of the user (the id when the user has none, empty for no id).")
@FunctionReturnType("String")
@FunctionArguments({ @FunctionArgument(name = "userId", type = "String", description = "The id of the user.") })
@FunctionExamples(@FunctionExample(description = "Shows the investigator by name.", code = "  <set name='TEMP.INVESTIGATOR' value='GetUserDisplayName(CASE.INVESTIGATOR_USER_ID)' />\n"))
public class GetUserDisplayName extends Function {
	private static final Logger LOGGER = Logger.getLogger(GetUserDisplayName.class);

	@Override
	public Object evaluate(Object... args) throws EvaluationException {
		// Exactly one argument is required, but its value may be null.
		if (args == null || args.length != getArgumentCount()) {
			throw new EvaluationException("GetUserDisplayName requires 1 parameter, the id of the user");
		}
		// A null argument is passed on as null, not as the text "null"; any other value, e.g. the
		// number 42, goes in as its toString form "42".
		String displayName = UserDisplayUtil.getUserDisplayName(args[0] == null ? null : args[0].toString());
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug(String.format("display name of %s: %s", args[0], displayName));
		}
		return displayName;
	}

	public int getArgumentCount() {
		return 1;
	}
}
