/*
 * Converts a list of entities into a list of maps, one per entity, so grid datastores can show
 * what functions such as GetCaseParties or GetEntities return.
 */
package com.ralnoro.solutions.casemgmt.cpb.function;

import com.ralnoro.solutions.casemgmt.domain.BaseEntity;
import com.ralnoro.solutions.cpb.docs.FunctionArgument;
import com.ralnoro.solutions.cpb.docs.FunctionArguments;
import com.ralnoro.solutions.cpb.docs.FunctionDescription;
import com.ralnoro.solutions.cpb.docs.FunctionExample;
import com.ralnoro.solutions.cpb.docs.FunctionExamples;
import com.ralnoro.solutions.cpb.docs.FunctionReturnType;
import com.ralnoro.solutions.cpb.expr.function.Function;
import com.ralnoro.solutions.cpb.runtime.EvaluationException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

@FunctionDescription("Turns a list of entities into grid rows: one map per entity from its qualified field names (e.g. CASE.CASE_ID) to their values.")
@FunctionReturnType("List")
@FunctionArguments({ @FunctionArgument(name = "entities", type = "List", description = "The entities.") })
@FunctionExamples(@FunctionExample(description = "Shows the parties of the case in a grid.", code = "  <datastore data=\"GetEntityListAsMapList(GetCaseParties(CASE.CASE_RK))\" />\n"))
public class GetEntityListAsMapList extends Function {
	private static final Logger LOGGER = Logger.getLogger(GetEntityListAsMapList.class);

	@Override
	public Object evaluate(Object... args) throws EvaluationException {
		if (args == null || args.length != getArgumentCount()) {
			throw new EvaluationException("GetEntityListAsMapList requires 1 parameter, the list of entities");
		}
		// One row per input element, so an empty input gives an empty list.
		List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
		// FunctionSupport.toList supplies the elements, and the rows follow their order.
		for (Object entity : FunctionSupport.toList(args[0])) {
			// Each element is cast to BaseEntity, so a list holding anything else fails with
			// ClassCastException and a null element with NullPointerException. The map from
			// getAllFields goes into the result as returned.
			rows.add(((BaseEntity) entity).getAllFields());
		}
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug(String.format("%d entity rows", rows.size()));
		}
		return rows;
	}

	public int getArgumentCount() {
		return 1;
	}
}
