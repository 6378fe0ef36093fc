/*
 * Rule function that builds a FROM_TO search filter on one number or date field. Its two values
 * are the arguments that follow the field name.
 */
package com.ralnoro.solutions.casemgmt.cpb.function.search;

import com.ralnoro.solutions.casemgmt.search.SearchFilterType;
import com.ralnoro.solutions.cpb.docs.FunctionArgument;
import com.ralnoro.solutions.cpb.docs.FunctionArguments;
import com.ralnoro.solutions.cpb.docs.FunctionDescription;
import com.ralnoro.solutions.cpb.docs.FunctionExample;
import com.ralnoro.solutions.cpb.docs.FunctionExamples;
import com.ralnoro.solutions.cpb.docs.FunctionReturnType;

@FunctionDescription("Selects the entities whose number or date field lies between the two values (a null value leaves that end open).")
@FunctionReturnType("SearchFilter")
@FunctionArguments({ @FunctionArgument(name = "fieldName", type = "String", description = "The qualified field, e.g. CASE.CASE_STATUS_CD."),
		@FunctionArgument(name = "from", type = "Object", description = "The lower end."),
		@FunctionArgument(name = "to", type = "Object", description = "The upper end.") })
@FunctionExamples(@FunctionExample(description = "Finds the matching case keys.", code = "  <set name=\"TEMP.KEYS\" value=\"GetSearchKeys('CASE', QueryRange('CASE.OPEN_DTTM', TEMP.FROM_DT, TEMP.TO_DT))\" />\n"))
public class QueryRange extends AbstractQueryField {
	public QueryRange() {
		// Minimum and maximum are both 3, so both ends must be passed even when one is null, e.g.
		// QueryRange('CASE.OPEN_DTTM', TEMP.FROM_DT, null); any other count makes the base report
		// that the field name and 2 values are required.
		super(SearchFilterType.FROM_TO, 3);
	}

	public int getArgumentCount() {
		return 3;
	}
}
