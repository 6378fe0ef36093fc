/*
 * Rule function that builds an IS_NULL search filter from a qualified field name alone.
 * AbstractQueryField performs the checks and the building.
 */
package com.ralnoro.solutions.casemgmt.cpb.function.search;

import com.ralnoro.solutions.casemgmt.search.SearchFilterType;
import com.ralnoro.solutions.cpb.docs.FunctionArgument;
import com.ralnoro.solutions.cpb.docs.FunctionArguments;
import com.ralnoro.solutions.cpb.docs.FunctionDescription;
import com.ralnoro.solutions.cpb.docs.FunctionExample;
import com.ralnoro.solutions.cpb.docs.FunctionExamples;
import com.ralnoro.solutions.cpb.docs.FunctionReturnType;

@FunctionDescription("Selects the entities whose field has no value.")
@FunctionReturnType("SearchFilter")
@FunctionArguments({ @FunctionArgument(name = "fieldName", type = "String", description = "The qualified field, e.g. CASE.CASE_STATUS_CD.") })
@FunctionExamples(@FunctionExample(description = "Finds the matching case keys.", code = "  <set name=\"TEMP.KEYS\" value=\"GetSearchKeys('CASE', QueryNull('INCIDENT.CASE_RK'))\" />\n"))
public class QueryNull extends AbstractQueryField {
	public QueryNull() {
		// Minimum and maximum are both 1, so any value after the field name is rejected, and the
		// base's error message then says that the field name and 0 values are required.
		super(SearchFilterType.IS_NULL, 1);
	}

	public int getArgumentCount() {
		return 1;
	}
}
