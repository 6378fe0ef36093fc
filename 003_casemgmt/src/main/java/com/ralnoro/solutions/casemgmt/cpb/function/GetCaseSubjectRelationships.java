/*
 * Turns the case-to-party relationships of one case into grid rows. evaluate checks for one
 * argument, converts it with FunctionSupport.toLong and asks the case service for the
 * relationships. It then copies three properties of each relationship into a new map, under the
 * keys a datastore binds its columns to.
 */
package com.ralnoro.solutions.casemgmt.cpb.function;

import com.ralnoro.solutions.casemgmt.domain.EntityRelationship;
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
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

@FunctionDescription("Returns one row per relationship of the case to a subject: PARTY.PARTY_RK, TEMP.PARTY.RELATIONSHIP (the code) and TEMP.PARTY.RELATIONSHIP.DESCRIPTION.")
@FunctionReturnType("List")
@FunctionArguments({ @FunctionArgument(name = "caseKey", type = "Long", description = "The key of the case.") })
@FunctionExamples(@FunctionExample(description = "Fills the case parties grid.", code = "  <datastore data=\"GetCaseSubjectRelationships(CASE.CASE_RK)\" />\n"))
public class GetCaseSubjectRelationships extends Function {
	private static final Logger LOGGER = Logger.getLogger(GetCaseSubjectRelationships.class);

	@Override
	public Object evaluate(Object... args) throws EvaluationException {
		if (args == null || args.length != getArgumentCount()) {
			throw new EvaluationException("GetCaseSubjectRelationships requires 1 parameter, the case key");
		}
		List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
		// Unlike GetCaseParties, this takes a single key and removes no duplicates. A party tied
		// to the case under two relationship types yields two rows, in the order the service
		// returns them.
		for (EntityRelationship relationship : ServiceLocator.getCaseService().getCasePartyRelationships(FunctionSupport.toLong(args[0]))) {
			// A new map per relationship; reusing one map would leave every row pointing at the
			// last relationship's values.
			Map<String, Object> row = new HashMap<String, Object>();
			row.put("PARTY.PARTY_RK", relationship.getEntityKey());
			row.put("TEMP.PARTY.RELATIONSHIP", relationship.getRelationshipTypeCode());
			row.put("TEMP.PARTY.RELATIONSHIP.DESCRIPTION", relationship.getRelationshipDescription());
			rows.add(row);
		}
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug(String.format("%d subject relationships of case %s", rows.size(), args[0]));
		}
		// When the service returns no relationships, the result is an empty list, not null.
		return rows;
	}

	public int getArgumentCount() {
		return 1;
	}
}
