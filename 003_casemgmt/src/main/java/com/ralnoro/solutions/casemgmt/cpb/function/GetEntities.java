/*
 * Loads entities of any type by key. The first argument selects the entity type, and that type's
 * own service loads the keys given by the second, so one function serves every type the name can
 * denote.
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

import java.util.List;

import org.apache.log4j.Logger;

@FunctionDescription("Returns the entities of a type with the given keys that the user may see, in the order of the keys.")
@FunctionReturnType("List")
@FunctionArguments({ @FunctionArgument(name = "objectName", type = "String", description = "CASE, INCIDENT, PARTY, RR or EFILE."),
		@FunctionArgument(name = "keys", type = "List", description = "The keys (or one key).") })
@FunctionExamples(@FunctionExample(description = "Loads the cases chosen in a grid.", code = "  <set name=\"TEMP.CASES\" value=\"GetEntities('CASE', TEMP.CASE_KEYS)\" />\n"))
public class GetEntities extends Function {
	private static final Logger LOGGER = Logger.getLogger(GetEntities.class);

	@Override
	public Object evaluate(Object... args) throws EvaluationException {
		if (args == null || args.length != getArgumentCount()) {
			throw new EvaluationException("GetEntities requires 2 parameters, the entity type name and the keys");
		}
		// FunctionSupport.toEntityType maps the name to an EntityType, and getService returns that
		// type's service. toKeys converts the keys exactly as GetCaseParties does, and the flag
		// true is passed just as the party lookup there passes it. The returned list goes back
		// unchanged.
		List<? extends BaseEntity> entities = FunctionSupport.toEntityType(args[0]).getService().getEntities(FunctionSupport.toKeys(args[1]), true);
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug(String.format("%d %s entities for keys %s", entities.size(), args[0], args[1]));
		}
		return entities;
	}

	public int getArgumentCount() {
		return 2;
	}
}
