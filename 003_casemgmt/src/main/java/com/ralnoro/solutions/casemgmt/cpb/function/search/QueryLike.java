/*
 * Rule function that builds an ALL_WORDS search filter on one text field from a single string of
 * words. AbstractQueryField checks the arguments and builds the filter.
 */
package com.ralnoro.solutions.casemgmt.cpb.function.search;

import com.ralnoro.solutions.casemgmt.search.SearchFilterType;
import com.ralnoro.solutions.cpb.docs.FunctionArgument;
import com.ralnoro.solutions.cpb.docs.FunctionArguments;
import com.ralnoro.solutions.cpb.docs.FunctionDescription;
import com.ralnoro.solutions.cpb.docs.FunctionExample;
import com.ralnoro.solutions.cpb.docs.FunctionExamples;
import com.ralnoro.solutions.cpb.docs.FunctionReturnType;

@FunctionDescription("Selects the entities whose text field contains every word of the text (ignoring case).")
@FunctionReturnType("SearchFilter")
@FunctionArguments({ @FunctionArgument(name = "fieldName", type = "String", description = "The qualified field, e.g. CASE.CASE_STATUS_CD."),
		@FunctionArgument(name = "text", type = "String", description = "The words.") })
@FunctionExamples(@FunctionExample(description = "Finds the matching case keys.", code = "  <set name=\"TEMP.KEYS\" value=\"GetSearchKeys('CASE', QueryLike('CASE.CASE_DESC', 'card fraud'))\" />\n"))
public class QueryLike extends AbstractQueryField {
	public QueryLike() {
		// Minimum and maximum are both 2, so the words must come as one string, e.g. 'card fraud',
		// since passing them as separate arguments exceeds the limit.
		super(SearchFilterType.ALL_WORDS, 2);
	}

	public int getArgumentCount() {
		return 2;
	}
}
