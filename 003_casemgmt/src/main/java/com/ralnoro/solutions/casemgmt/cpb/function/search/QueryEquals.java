/*
 * Rule function that builds an EQUAL search filter on one qualified field with a single value.
 * Argument checks and filter building come from AbstractQueryField.
 */
package com.ralnoro.solutions.casemgmt.cpb.function.search;

import com.ralnoro.solutions.casemgmt.search.SearchFilterType;
import com.ralnoro.solutions.cpb.docs.FunctionArgument;
import com.ralnoro.solutions.cpb.docs.FunctionArguments;
import com.ralnoro.solutions.cpb.docs.FunctionDescription;
import com.ralnoro.solutions.cpb.docs.FunctionExample;
import com.ralnoro.solutions.cpb.docs.FunctionExamples;
import com.ralnoro.solutions.cpb.docs.FunctionReturnType;

@FunctionDescription("Selects the entities whose field equals the value (text ignoring case).")
@FunctionReturnType("SearchFilter")
@FunctionArguments({ @FunctionArgument(name = "fieldName", type = "String", description = "The qualified field, e.g. CASE.CASE_STATUS_CD."),
		@FunctionArgument(name = "value", type = "Object", description = "The value.") })
@FunctionExamples(@FunctionExample(description = "Finds the matching case keys.", code = "  <set name=\"TEMP.KEYS\" value=\"GetSearchKeys('CASE', QueryEquals('CASE.CASE_STATUS_CD', 'OPEN'))\" />\n"))
public class QueryEquals extends AbstractQueryField {
	// A maximum of 2, the same as getArgumentCount, allows exactly the field name and one value,
	// e.g. QueryEquals('CASE.CASE_STATUS_CD', 'OPEN'); a third argument fails the check.
	public QueryEquals() {
		super(SearchFilterType.EQUAL, 2);
	}

	public int getArgumentCount() {
		return 2;
	}
}
