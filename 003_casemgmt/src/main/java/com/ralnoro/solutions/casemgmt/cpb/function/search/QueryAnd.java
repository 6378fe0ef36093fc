/*
 * Rule function QueryAnd combines its filter arguments with AND, so an entity passes only when
 * each filter selects it. All argument handling comes from AbstractQueryComposite.
 */
package com.ralnoro.solutions.casemgmt.cpb.function.search;

import com.ralnoro.solutions.casemgmt.search.SearchOperatorType;
import com.ralnoro.solutions.cpb.docs.FunctionArgument;
import com.ralnoro.solutions.cpb.docs.FunctionArguments;
import com.ralnoro.solutions.cpb.docs.FunctionDescription;
import com.ralnoro.solutions.cpb.docs.FunctionExample;
import com.ralnoro.solutions.cpb.docs.FunctionExamples;
import com.ralnoro.solutions.cpb.docs.FunctionReturnType;

@FunctionDescription("Selects the entities that every filter selects.")
@FunctionReturnType("SearchFilter")
@FunctionArguments({ @FunctionArgument(name = "filters", type = "SearchFilter", description = "One or more filters (or a list).") })
@FunctionExamples(@FunctionExample(description = "Finds open cases of two types.", code = "  <set name=\"TEMP.KEYS\" value=\"GetSearchKeys('CASE', QueryAnd(QueryEquals('CASE.CASE_STATUS_CD', 'OPEN'), QueryIn('CASE.CASE_TYPE_CD', 'FRAUD', 'AML')))\" />\n"))
public class QueryAnd extends AbstractQueryComposite {
	// The operator is fixed here; QueryOr differs only in passing OR, e.g. QueryAnd(a, b) gives a
	// composite of a and b joined by AND.
	public QueryAnd() {
		super(SearchOperatorType.AND);
	}
}
