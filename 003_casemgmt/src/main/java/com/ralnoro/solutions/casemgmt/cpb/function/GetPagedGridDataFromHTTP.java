/*
 * Fetches one page of grid rows over HTTP: it appends paging parameters to the caller's URL, sends
 * a GET through RunHttpRequest.execute, and parses the response with GetSASDataAsMapList.readRows,
 * so HTTP sources give the same list of column maps as stored processes.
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

@FunctionDescription("Returns one page of grid rows from the URL: it is got (with the session's proxy ticket and cookies) with the parameters firstRow (from 0) and rowCount added, and answers the page as an XML table (see GetSASDataAsMapList).")
@FunctionReturnType("List")
@FunctionArguments({ @FunctionArgument(name = "url", type = "String", description = "The URL."),
		@FunctionArgument(name = "firstRow", type = "Number", description = "The index of the first row of the page."),
		@FunctionArgument(name = "rowCount", type = "Number", description = "The number of rows of the page.") })
@FunctionExamples(@FunctionExample(description = "The first page of 20 transactions.", code = "  <set name=\"TEMP.ROWS\" value=\"GetPagedGridDataFromHTTP('http://host/app/transactions?case=' + CASE.CASE_ID, 0, 20)\" />\n"))
public class GetPagedGridDataFromHTTP extends Function {

	@Override
	public Object evaluate(Object... args) throws EvaluationException {
		if (args == null || args.length != getArgumentCount()) {
			throw new EvaluationException("GetPagedGridDataFromHTTP requires 3 parameters, the URL, the first row and the row count");
		}
		String url = String.valueOf(args[0]);
		url += (url.indexOf('?') < 0 ? "?" : "&") + "firstRow=" + args[1] + "&rowCount=" + args[2];
		// A blank response reaches readRows and comes back as an empty list.
		return GetSASDataAsMapList.readRows(RunHttpRequest.execute("GET", url));
	}

	public int getArgumentCount() {
		return 3;
	}
}
