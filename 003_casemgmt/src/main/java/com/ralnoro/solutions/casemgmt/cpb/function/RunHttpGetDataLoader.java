/*
 * Expression function that sends a GET to the given URL through RunHttpRequest.execute and passes
 * the response text to RunSASDataLoader.load. That method sets each query-string parameter of the
 * response in the UI context and returns how many names it found. A failing status or an I/O error
 * from the request surfaces as an EvaluationException before the context is touched.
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

@FunctionDescription("Gets the URL (with the session's proxy ticket and cookies) and sets each value of the query string it answers (for example CASE.X_SCORE=12&amp;TEMP.RISK=high) in the UI context. Returns the number of values set.")
@FunctionReturnType("Integer")
@FunctionArguments({ @FunctionArgument(name = "url", type = "String", description = "The URL.") })
@FunctionExamples(@FunctionExample(description = "Loads the scores of the case from another application.", code = "  <call function=\"RunHttpGetDataLoader('http://host/app/scores?case=' + CASE.CASE_ID)\" />\n"))
public class RunHttpGetDataLoader extends Function {

	@Override
	public Object evaluate(Object... args) throws EvaluationException {
		if (args == null || args.length != getArgumentCount()) {
			throw new EvaluationException("RunHttpGetDataLoader requires 1 parameter, the URL");
		}
		// The URL goes through String.valueOf, so a null argument becomes the text "null". A
		// response with no body reaches load as null.
		return RunSASDataLoader.load(getContext(), RunHttpRequest.execute("GET", String.valueOf(args[0])));
	}

	public int getArgumentCount() {
		return 1;
	}
}
