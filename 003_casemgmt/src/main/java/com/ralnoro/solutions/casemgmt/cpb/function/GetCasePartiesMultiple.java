/*
 * Returns the parties of several cases. It checks for one argument, converts it with
 * FunctionSupport.toKeys and hands the keys to GetCaseParties.getCaseParties, so a party shared by
 * several cases appears once.
 */
package com.ralnoro.solutions.casemgmt.cpb.function;

import com.ralnoro.solutions.casemgmt.domain.Party;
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

@FunctionDescription("Returns the parties (subjects) of several cases that the user may see, each once.")
@FunctionReturnType("List")
@FunctionArguments({ @FunctionArgument(name = "caseKeys", type = "List", description = "The keys of the cases.") })
@FunctionExamples(@FunctionExample(description = "Lists the subjects of the cases chosen in a grid.", code = "  <set name=\"TEMP.PARTIES\" value=\"GetCasePartiesMultiple(TEMP.CASE_KEYS)\" />\n"))
public class GetCasePartiesMultiple extends Function {
	private static final Logger LOGGER = Logger.getLogger(GetCasePartiesMultiple.class);

	@Override
	public Object evaluate(Object... args) throws EvaluationException {
		if (args == null || args.length != getArgumentCount()) {
			throw new EvaluationException("GetCasePartiesMultiple requires 1 parameter, the case keys");
		}
		// The conversion and the helper are the same ones GetCaseParties uses. The two functions
		// differ only in their names, messages and log text, so a change to the shared helper
		// affects both.
		List<Party> parties = GetCaseParties.getCaseParties(FunctionSupport.toKeys(args[0]));
		if (LOGGER.isDebugEnabled()) {
			// The raw argument, not the converted keys, goes into the log line.
			LOGGER.debug(String.format("%d parties of cases %s", parties.size(), args[0]));
		}
		return parties;
	}

	public int getArgumentCount() {
		return 1;
	}
}
