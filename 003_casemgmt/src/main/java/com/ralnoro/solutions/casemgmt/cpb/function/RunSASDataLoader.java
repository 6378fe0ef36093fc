/*
 * Expression function that runs a named stored process with a query-string parameter text. It then
 * copies the name/value pairs the process writes into the UI context. The static load method
 * parses the text with QueryString, sets every parameter it finds and returns the number of names,
 * and RunHttpGetDataLoader shares it.
 */
package com.ralnoro.solutions.casemgmt.cpb.function;

import com.ralnoro.fsd.shared.util.QueryString;
import com.ralnoro.solutions.cpb.docs.FunctionArgument;
import com.ralnoro.solutions.cpb.docs.FunctionArguments;
import com.ralnoro.solutions.cpb.docs.FunctionDescription;
import com.ralnoro.solutions.cpb.docs.FunctionExample;
import com.ralnoro.solutions.cpb.docs.FunctionExamples;
import com.ralnoro.solutions.cpb.docs.FunctionReturnType;
import com.ralnoro.solutions.cpb.expr.function.Function;
import com.ralnoro.solutions.cpb.runtime.EvaluationException;
import com.ralnoro.solutions.cpb.runtime.UIContext;

import org.apache.log4j.Logger;

@FunctionDescription("Runs the named stored process with the given parameters and sets each value of the query string it writes (for example CASE.X_SCORE=12&amp;TEMP.RISK=high) in the UI context. Returns the number of values set.")
@FunctionReturnType("Integer")
@FunctionArguments({ @FunctionArgument(name = "storedProcessName", type = "String", description = "The name or path of the stored process."),
		@FunctionArgument(name = "parameters", type = "String", description = "Its parameters as a query string (null for none).") })
@FunctionExamples(@FunctionExample(description = "Loads the scores of the case.", code = "  <call function=\"RunSASDataLoader('ecm_scores', 'caseKey=' + CASE.CASE_RK)\" />\n"))
public class RunSASDataLoader extends Function {
	private static final Logger LOGGER = Logger.getLogger(RunSASDataLoader.class);

	@Override
	public Object evaluate(Object... args) throws EvaluationException {
		if (args == null || args.length != getArgumentCount()) {
			throw new EvaluationException("RunSASDataLoader requires 2 parameters, the stored process and its parameters");
		}
		// The second argument is cast, not converted, so it must be a String or null; a number
		// throws ClassCastException. The stored process runs before anything is set in the
		// context.
		return load(getContext(), GetSASDataAsMapList.runStoredProcess(String.valueOf(args[0]), (String) args[1]));
	}

	public int getArgumentCount() {
		return 2;
	}

	/** Sets each value of the query string in the context and returns how many were set. */
	static Integer load(UIContext context, String data) {
		// Whitespace around the whole text, such as a final line break, is removed before parsing.
		// Null is passed on as null.
		QueryString values = new QueryString(data == null ? null : data.trim());
		// Each parsed name is used directly as the context key, so the text decides which values
		// are written. For example, CASE.X_SCORE=12 sets CASE.X_SCORE to 12, replacing any value
		// already there.
		for (String name : values.getParamMap().keySet()) {
			context.setValue(name, values.getParameter(name));
		}
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug(String.format("loaded %s into %s", values.getParamMap().keySet(), context.getUIContextId()));
		}
		// The count is the number of names in the parameter map. For example,
		// 'CASE.X_SCORE=12&TEMP.RISK=high' gives 2.
		return Integer.valueOf(values.getParamMap().size());
	}
}
