/*
 * Rule function that builds a NOT_EQUAL search filter on one qualified field with one or more
 * excluded values. AbstractQueryField checks the arguments and builds the filter.
 */
package com.ralnoro.solutions.casemgmt.cpb.function.search;

import com.ralnoro.solutions.casemgmt.search.SearchFilterType;
import com.ralnoro.solutions.cpb.docs.FunctionArgument;
import com.ralnoro.solutions.cpb.docs.FunctionArguments;
import com.ralnoro.solutions.cpb.docs.FunctionDescription;
import com.ralnoro.solutions.cpb.docs.FunctionExample;
import com.ralnoro.solutions.cpb.docs.FunctionExamples;
import com.ralnoro.solutions.cpb.docs.FunctionReturnType;

@FunctionDescription("Selects the entities whose field equals none of the values.")
@FunctionReturnType("SearchFilter")
@FunctionArguments({ @FunctionArgument(name = "fieldName", type = "String", description = "The qualified field, e.g. CASE.CASE_STATUS_CD."),
		@FunctionArgument(name = "values", type = "Object", description = "One or more values (or a list).") })
@FunctionExamples(@FunctionExample(description = "Finds the matching case keys.", code = "  <set name=\"TEMP.KEYS\" value=\"GetSearchKeys('CASE', QueryNotEquals('CASE.CASE_STATUS_CD', 'CLOSED'))\" />\n"))
public class QueryNotEquals extends AbstractQueryField {
	public QueryNotEquals() {
		// The maximum is unbounded as in QueryIn, so QueryNotEquals('CASE.CASE_STATUS_CD',
		// 'CLOSED', 'VOID') is accepted, while the minimum of two from getArgumentCount still
		// demands at least one value.
		super(SearchFilterType.NOT_EQUAL, Integer.MAX_VALUE);
	}

	public int getArgumentCount() {
		return 2;
	}
}
