/*
 * Tells expressions whether an id and source system code are free for an entity of a given type.
 * It asks that type's service for the key of any entity holding the natural key, and accepts the
 * result when none is found or when the one found is the entity being checked.
 */
package com.ralnoro.solutions.casemgmt.cpb.function;

import com.ralnoro.solutions.casemgmt.domain.NaturalKey;
import com.ralnoro.solutions.cpb.docs.FunctionArgument;
import com.ralnoro.solutions.cpb.docs.FunctionArguments;
import com.ralnoro.solutions.cpb.docs.FunctionDescription;
import com.ralnoro.solutions.cpb.docs.FunctionExample;
import com.ralnoro.solutions.cpb.docs.FunctionExamples;
import com.ralnoro.solutions.cpb.docs.FunctionReturnType;
import com.ralnoro.solutions.cpb.expr.function.Function;
import com.ralnoro.solutions.cpb.runtime.EvaluationException;

import org.apache.log4j.Logger;

@FunctionDescription("Tells whether no other entity of the type has the id in the source system (whoever may see it), so the entity may take them.")
@FunctionReturnType("Boolean")
@FunctionArguments({ @FunctionArgument(name = "objectName", type = "String", description = "CASE, INCIDENT, PARTY, RR or EFILE."),
		@FunctionArgument(name = "id", type = "String", description = "The id."),
		@FunctionArgument(name = "sourceSystemCd", type = "String", description = "The source system code."),
		@FunctionArgument(name = "key", type = "Long", description = "The key of the entity itself (null for a new one).") })
@FunctionExamples(@FunctionExample(description = "Refuses an incident id that is taken.", code = "  <validation test=\"IsIDSourceSystemUnique('INCIDENT', INCIDENT.INCIDENT_ID, INCIDENT.SOURCE_SYSTEM_CD, INCIDENT.INCIDENT_RK)\" message=\"incident.id.not.unique.txt\" />\n"))
public class IsIDSourceSystemUnique extends Function {
	private static final Logger LOGGER = Logger.getLogger(IsIDSourceSystemUnique.class);

	@Override
	public Object evaluate(Object... args) throws EvaluationException {
		// All four arguments are required; the key may be null for a new entity, but it must still
		// be passed.
		if (args == null || args.length != getArgumentCount()) {
			throw new EvaluationException("IsIDSourceSystemUnique requires 4 parameters, the entity type name, the id, the source system code and the key of the entity");
		}
		// NaturalKey takes the source system code first and the id second, so args[2] comes before
		// args[1]; null arguments stay null instead of becoming the text "null".
		Long found = FunctionSupport.toEntityType(args[0]).getService().getKey(new NaturalKey(
				args[2] == null ? null : args[2].toString(), args[1] == null ? null : args[1].toString()));
		// Unique when no key is found, or when the key found equals the entity's own key after
		// FunctionSupport.toLong. For example, found 42 with key 42 gives true, because the entity
		// holds the id itself. Found 42 with a null key gives false, a new entity clashing with
		// it.
		Boolean unique = Boolean.valueOf(found == null || found.equals(FunctionSupport.toLong(args[3])));
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug(String.format("%s %s/%s unique: %s (found %s)", args[0], args[2], args[1], unique, found));
		}
		return unique;
	}

	public int getArgumentCount() {
		return 4;
	}
}
