/*
 * Expression function that replaces, through the party service, the relationship codes linking a
 * case or incident to a party. It checks the entity type first, turns every element of the code
 * argument into text, and then passes the type, both keys and the list to setPartyRelationships.
 * The same list is logged at info level and returned.
 */
package com.ralnoro.solutions.casemgmt.cpb.function;

import com.ralnoro.solutions.casemgmt.domain.EntityType;
import com.ralnoro.solutions.casemgmt.service.ServiceLocator;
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

import org.apache.log4j.Logger;

@FunctionDescription("Stores the codes as the relationships of a case or incident to a party, replacing those it had, and returns them.")
@FunctionReturnType("List")
@FunctionArguments({ @FunctionArgument(name = "objectName", type = "String", description = "CASE or INCIDENT."),
		@FunctionArgument(name = "key", type = "Long", description = "The key of the case or incident."),
		@FunctionArgument(name = "partyKey", type = "Long", description = "The key of the party."),
		@FunctionArgument(name = "codes", type = "List", description = "The relationship codes (none unrelates them).") })
@FunctionExamples(@FunctionExample(description = "Stores the relationships chosen in the party dialog.", code = "  <set name=\"TEMP.SAVED\" value=\"SetRelationshipsToParty('CASE', CASE.CASE_RK, PARTY.PARTY_RK, TEMP.PARTY.RELATIONSHIPS)\" />\n"))
public class SetRelationshipsToParty extends Function {
	private static final Logger LOGGER = Logger.getLogger(SetRelationshipsToParty.class);

	@Override
	public Object evaluate(Object... args) throws EvaluationException {
		if (args == null || args.length != getArgumentCount()) {
			throw new EvaluationException("SetRelationshipsToParty requires 4 parameters, the entity type name, its key, the party key and the relationship codes");
		}
		// FunctionSupport.toEntityType maps the first argument. Any result other than CASE or
		// INCIDENT, null included, is refused before anything is stored.
		EntityType type = FunctionSupport.toEntityType(args[0]);
		if (type != EntityType.CASE && type != EntityType.INCIDENT) {
			throw new EvaluationException("SetRelationshipsToParty: only cases and incidents have parties, not " + type);
		}
		List<String> codes = new ArrayList<String>();
		// String.valueOf turns each element into text. For example, [1, 'WIT'] becomes ['1',
		// 'WIT'], and a null element becomes the text "null".
		for (Object code : FunctionSupport.toList(args[3])) {
			codes.add(String.valueOf(code));
		}
		// longValue is called on both converted keys, so each must convert to a non-null Long
		// before the service is reached.
		ServiceLocator.getPartyService().setPartyRelationships(type, FunctionSupport.toLong(args[1]).longValue(),
				FunctionSupport.toLong(args[2]).longValue(), codes);
		if (LOGGER.isInfoEnabled()) {
			LOGGER.info(String.format("%s %s to party %s: %s", type, args[1], args[2], codes));
		}
		// The returned list is the same one passed to the service.
		return codes;
	}

	public int getArgumentCount() {
		return 4;
	}
}
