/*
 * Expression function that builds a BasicSearchFilter over one field. The first argument names the
 * field, the second names the SearchFilterType constant, and each later argument supplies values,
 * with any collection expanded into its elements. An unknown type name is reported as an
 * EvaluationException rather than an IllegalArgumentException.
 */
package com.ralnoro.solutions.casemgmt.cpb.function;

import com.ralnoro.solutions.casemgmt.domain.FieldDefinition;
import com.ralnoro.solutions.casemgmt.search.BasicSearchFilter;
import com.ralnoro.solutions.casemgmt.search.SearchFilterType;
import com.ralnoro.solutions.cpb.docs.FunctionArgument;
import com.ralnoro.solutions.cpb.docs.FunctionArguments;
import com.ralnoro.solutions.cpb.docs.FunctionDescription;
import com.ralnoro.solutions.cpb.docs.FunctionExample;
import com.ralnoro.solutions.cpb.docs.FunctionExamples;
import com.ralnoro.solutions.cpb.docs.FunctionReturnType;
import com.ralnoro.solutions.cpb.expr.function.Function;
import com.ralnoro.solutions.cpb.runtime.EvaluationException;

import org.apache.log4j.Logger;

@FunctionDescription("Builds a search filter on one field with the filter type given by name: EQUAL, NOT_EQUAL, ALL_WORDS, ANY_WORDS, FROM_TO, IS_NULL or NOT_NULL.")
@FunctionReturnType("SearchFilter")
@FunctionArguments({ @FunctionArgument(name = "fieldName", type = "String", description = "The qualified field, e.g. CASE.CASE_DESC."),
		@FunctionArgument(name = "filterType", type = "String", description = "The name of the filter type."),
		@FunctionArgument(name = "values", type = "Object", description = "The values (or a list), as the type needs them.") })
@FunctionExamples(@FunctionExample(description = "Searches with the match type the user chose.", code = "  <set name=\"TEMP.FILTER\" value=\"CreateQueryFilter('CASE.CASE_DESC', TEMP.MATCH_TYPE, TEMP.WORDS)\" />\n"))
public class CreateQueryFilter extends Function {
	private static final Logger LOGGER = Logger.getLogger(CreateQueryFilter.class);

	@Override
	public Object evaluate(Object... args) throws EvaluationException {
		// Unlike the other functions here, extra arguments are allowed: getArgumentCount is the
		// minimum, and exactly two arguments give a filter with no values.
		if (args == null || args.length < getArgumentCount()) {
			throw new EvaluationException("CreateQueryFilter requires the field name, the filter type and its values");
		}
		SearchFilterType type;
		try {
			// Upper-casing lets the text 'any_words' select ANY_WORDS; toUpperCase uses the
			// default locale.
			type = SearchFilterType.valueOf(String.valueOf(args[1]).toUpperCase());
		} catch (IllegalArgumentException e) {
			throw new EvaluationException("CreateQueryFilter: no filter type is named " + args[1]);
		}
		// Example: ('CASE.CASE_DESC', 'any_words', ['fraud', 'loan']) gives the values [fraud,
		// loan], and ('X.AMT', 'FROM_TO', 10, 20) gives [10, 20].
		BasicSearchFilter filter = new BasicSearchFilter(new FieldDefinition(String.valueOf(args[0])), type, FunctionSupport.values(args, 2).toArray());
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug(String.format("%s %s %s", args[0], type, filter.getValues()));
		}
		return filter;
	}

	/** 2 or more. */
	public int getArgumentCount() {
		return 2;
	}
}
