/*
 * Lists the relationship type codes that link one case or incident to one party: it asks
 * PartyService for every relationship of the party to that kind of entity and keeps those whose
 * entity key equals the given key.
 */
package com.ralnoro.solutions.casemgmt.cpb.function;

import com.ralnoro.solutions.casemgmt.domain.EntityRelationship;
import com.ralnoro.solutions.casemgmt.domain.EntityType;
import com.ralnoro.solutions.casemgmt.service.PartyService;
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

@FunctionDescription("Returns the codes of the relationships of a case or incident to a party.")
@FunctionReturnType("List")
@FunctionArguments({ @FunctionArgument(name = "objectName", type = "String", description = "CASE or INCIDENT."),
		@FunctionArgument(name = "key", type = "Long", description = "The key of the case or incident."),
		@FunctionArgument(name = "partyKey", type = "Long", description = "The key of the party.") })
@FunctionExamples(@FunctionExample(description = "Preselects the relationships in the party dialog.", code = "  <set name=\"TEMP.PARTY.RELATIONSHIPS\" value=\"GetRelationshipsToParty('CASE', CASE.CASE_RK, PARTY.PARTY_RK)\" />\n"))
public class GetRelationshipsToParty extends Function {
	private static final Logger LOGGER = Logger.getLogger(GetRelationshipsToParty.class);

	@Override
	public Object evaluate(Object... args) throws EvaluationException {
		if (args == null || args.length != getArgumentCount()) {
			throw new EvaluationException("GetRelationshipsToParty requires 3 parameters, the entity type name, its key and the party key");
		}
		// The entity name is resolved first, so an unsupported type is rejected before any
		// relationships are fetched.
		EntityType type = FunctionSupport.toEntityType(args[0]);
		Long partyKey = FunctionSupport.toLong(args[2]);
		PartyService partyService = ServiceLocator.getPartyService();
		List<EntityRelationship> relationships;
		// Only CASE and INCIDENT have a party relationship query here; any other type ends in the
		// EvaluationException below.
		if (type == EntityType.CASE) {
			relationships = partyService.getCasePartyRelationships(partyKey);
		} else if (type == EntityType.INCIDENT) {
			relationships = partyService.getIncidentPartyRelationships(partyKey);
		} else {
			throw new EvaluationException("GetRelationshipsToParty: only cases and incidents have parties, not " + type);
		}
		List<String> codes = new ArrayList<String>();
		for (EntityRelationship relationship : relationships) {
			// Long.equals is true only for another Long of the same value, so the key argument is
			// converted with FunctionSupport.toLong before comparing; the conversion repeats on
			// each pass.
			if (relationship.getEntityKey().equals(FunctionSupport.toLong(args[1]))) {
				// Codes keep the service's order and are not de-duplicated: a party related to
				// case 5 as SUBJECT and to case 9 as WITNESS gives ['SUBJECT'] for key 5.
				codes.add(relationship.getRelationshipTypeCode());
			}
		}
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug(String.format("%s %s to party %s: %s", type, args[1], partyKey, codes));
		}
		return codes;
	}

	public int getArgumentCount() {
		return 3;
	}
}
