/*
 * Runs a search filter against one entity type and returns the matching keys. The type name
 * resolves to an EntityType, and its key field names the sort column. The filter, usually built by
 * the Query functions, goes with that sort to the search DAO, and the DAO's key list is returned
 * unchanged.
 */
package com.ralnoro.solutions.casemgmt.cpb.function.search;

import com.ralnoro.solutions.casemgmt.cpb.function.FunctionSupport;
import com.ralnoro.solutions.casemgmt.domain.EntityType;
import com.ralnoro.solutions.casemgmt.search.SearchFilter;
import com.ralnoro.solutions.cpb.docs.FunctionArgument;
import com.ralnoro.solutions.cpb.docs.FunctionArguments;
import com.ralnoro.solutions.cpb.docs.FunctionDescription;
import com.ralnoro.solutions.cpb.docs.FunctionExample;
import com.ralnoro.solutions.cpb.docs.FunctionExamples;
import com.ralnoro.solutions.cpb.docs.FunctionReturnType;
import com.ralnoro.solutions.cpb.expr.function.Function;
import com.ralnoro.solutions.cpb.runtime.EvaluationException;
import com.ralnoro.solutions.cpb.web.datagrid.GridSortInfoImpl;

import java.util.List;

import org.apache.log4j.Logger;

@FunctionDescription("Returns the keys of the entities of a type that the filter selects and the user may see, in the order of the keys.")
@FunctionReturnType("List")
@FunctionArguments({ @FunctionArgument(name = "objectName", type = "String", description = "CASE, INCIDENT, PARTY, RR or EFILE."),
		@FunctionArgument(name = "filter", type = "SearchFilter", description = "The filter, built with the Query functions or CreateQueryFilter.") })
@FunctionExamples(@FunctionExample(description = "Finds the open cases.", code = "  <set name=\"TEMP.KEYS\" value=\"GetSearchKeys('CASE', QueryEquals('CASE.CASE_STATUS_CD', 'OPEN'))\" />\n"))
public class GetSearchKeys extends Function {
	private static final Logger LOGGER = Logger.getLogger(GetSearchKeys.class);

	@Override
	public Object evaluate(Object... args) throws EvaluationException {
		// Exactly two arguments are needed, and both the null check and the count run before any
		// lookup.
		if (args == null || args.length != getArgumentCount()) {
			throw new EvaluationException("GetSearchKeys requires 2 parameters, the entity type name and the search filter");
		}
		EntityType type = FunctionSupport.toEntityType(args[0]);
		// The second argument is cast, so a value that is not a SearchFilter fails with
		// ClassCastException rather than an EvaluationException.
		List<Long> keys = FunctionSupport.getSearchDao().getEntityKeys((SearchFilter) args[1],
				new GridSortInfoImpl(new String[] { type.getKeyFieldName() }, new int[] { 0 }), null, type);
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug(String.format("%d %s keys found", keys.size(), type));
		}
		return keys;
	}

	// evaluate compares the argument count with this exact value, so it must stay equal to the two
	// documented arguments.
	public int getArgumentCount() {
		return 2;
	}
}
