/*
 * Collects the parties linked to cases for the expression language. evaluate checks for exactly
 * one argument, turns it into case keys with FunctionSupport.toKeys and calls getCaseParties,
 * which pools the case-to-party relationships of every key from the case service. getParties then
 * reduces them to distinct party keys and loads those parties from the party service in one call.
 * Both helpers are package-level statics, so GetCasePartiesMultiple runs through the same path.
 */
package com.ralnoro.solutions.casemgmt.cpb.function;

import com.ralnoro.solutions.casemgmt.domain.EntityRelationship;
import com.ralnoro.solutions.casemgmt.domain.Party;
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
import java.util.Collection;
import java.util.List;

import org.apache.log4j.Logger;

@FunctionDescription("Returns the parties (subjects) of the case that the user may see, each once, in the order of their keys.")
@FunctionReturnType("List")
@FunctionArguments({ @FunctionArgument(name = "caseKey", type = "Long", description = "The key of the case.") })
@FunctionExamples(@FunctionExample(description = "Lists the subjects of the case.", code = "  <set name=\"TEMP.PARTIES\" value=\"GetCaseParties(CASE.CASE_RK)\" />\n"))
public class GetCaseParties extends Function {
	private static final Logger LOGGER = Logger.getLogger(GetCaseParties.class);

	@Override
	public Object evaluate(Object... args) throws EvaluationException {
		// A null array or any count but one is rejected before any service is touched.
		if (args == null || args.length != getArgumentCount()) {
			throw new EvaluationException("GetCaseParties requires 1 parameter, the case key");
		}
		List<Party> parties = getCaseParties(FunctionSupport.toKeys(args[0]));
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug(String.format("%d parties of case %s", parties.size(), args[0]));
		}
		return parties;
	}

	public int getArgumentCount() {
		return 1;
	}

	/** @return the parties of the cases, each once */
	static List<Party> getCaseParties(Collection<Long> caseKeys) {
		// Relationships of all cases are pooled before duplicates are removed, so a party tied to
		// two cases, or twice to one case, is loaded once.
		List<EntityRelationship> relationships = new ArrayList<EntityRelationship>();
		for (Long caseKey : caseKeys) {
			relationships.addAll(ServiceLocator.getCaseService().getCasePartyRelationships(caseKey));
		}
		return getParties(relationships);
	}

	/** @return the related parties that the user may see, each once, in the order of the relationships */
	static List<Party> getParties(Collection<EntityRelationship> relationships) {
		List<Long> partyKeys = new ArrayList<Long>();
		for (EntityRelationship relationship : relationships) {
			// A list keeps the keys in first-seen order, and contains scans it. For example,
			// relationships to parties 7, 3 and 7 give the keys [7, 3].
			if (!partyKeys.contains(relationship.getEntityKey())) {
				partyKeys.add(relationship.getEntityKey());
			}
		}
		// The distinct keys go to the party service with the flag true, in a single call for all
		// parties.
		return ServiceLocator.getPartyService().getEntities(partyKeys, true);
	}
}
