/*
 * Fetches one page of grid rows from a stored process by adding firstRow and rowCount to the
 * caller's query-string parameters and handing the result to the stored-process and XML-table
 * helpers of GetSASDataAsMapList.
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

import org.apache.log4j.Logger;

@FunctionDescription("Returns one page of grid rows from the named stored process: it runs with the given parameters plus firstRow (from 0) and rowCount, and writes the page as an XML table (see GetSASDataAsMapList).")
@FunctionReturnType("List")
@FunctionArguments({ @FunctionArgument(name = "storedProcessName", type = "String", description = "The name or path of the stored process."),
		@FunctionArgument(name = "parameters", type = "String", description = "Its parameters as a query string (null for none)."),
		@FunctionArgument(name = "firstRow", type = "Number", description = "The index of the first row of the page."),
		@FunctionArgument(name = "rowCount", type = "Number", description = "The number of rows of the page.") })
@FunctionExamples(@FunctionExample(description = "The second page of 20 transactions.", code = "  <set name=\"TEMP.ROWS\" value=\"GetPagedGridDataFromSAS('ecm_transactions', 'caseKey=' + CASE.CASE_RK, 20, 20)\" />\n"))
public class GetPagedGridDataFromSAS extends Function {
	private static final Logger LOGGER = Logger.getLogger(GetPagedGridDataFromSAS.class);

	@Override
	public Object evaluate(Object... args) throws EvaluationException {
		// Four arguments are required: stored process name, parameter string, first row and row
		// count.
		if (args == null || args.length != getArgumentCount()) {
			throw new EvaluationException("GetPagedGridDataFromSAS requires 4 parameters, the stored process, its parameters, the first row and the row count");
		}
		// The cast requires the parameter argument to be a String or null; any other type fails
		// with a ClassCastException before the stored process runs.
		QueryString parameters = new QueryString((String) args[1]);
		// The paging values are set on the parsed parameters, so 'caseKey=42' with 20 and 20 asks
		// for the rows from index 20, the second page of 20.
		parameters.setParameter("firstRow", args[2]);
		parameters.setParameter("rowCount", args[3]);
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug(String.format("page of %s: %s", args[0], parameters));
		}
		// The parameters are written back to a query string here and parsed again inside
		// runStoredProcess into the map the stored process receives.
		return GetSASDataAsMapList.readRows(GetSASDataAsMapList.runStoredProcess(String.valueOf(args[0]), parameters.toString()));
	}

	public int getArgumentCount() {
		return 4;
	}
}
