/*
 * Collects the ids of a case's incidents in two steps. GetIncidentKeysForCase.getIncidentKeys
 * finds the incident keys through the search DAO. The incident service then loads those incidents,
 * and the id of each one loaded is added to a new list.
 */
package com.ralnoro.solutions.casemgmt.cpb.function;

import com.ralnoro.solutions.casemgmt.domain.Incident;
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

@FunctionDescription("Returns the ids of the incidents of the case that the user may see, in the order of their keys.")
@FunctionReturnType("List")
@FunctionArguments({ @FunctionArgument(name = "caseKey", type = "Long", description = "The key of the case.") })
@FunctionExamples(@FunctionExample(description = "Names the incidents of the case in a text.", code = "  <set name=\"TEMP.INCIDENT_IDS\" value=\"GetIncidentIdsForCase(CASE.CASE_RK)\" />\n"))
public class GetIncidentIdsForCase extends Function {
	private static final Logger LOGGER = Logger.getLogger(GetIncidentIdsForCase.class);

	@Override
	public Object evaluate(Object... args) throws EvaluationException {
		if (args == null || args.length != getArgumentCount()) {
			throw new EvaluationException("GetIncidentIdsForCase requires 1 parameter, the case key");
		}
		List<String> ids = new ArrayList<String>();
		// Reusing getIncidentKeys keeps this function's incident set and sort in step with
		// GetIncidentKeysForCase. The list holds one id for each incident that getEntities
		// returns, in the order it returns them.
		for (Incident incident : ServiceLocator.getIncidentService().getEntities(GetIncidentKeysForCase.getIncidentKeys(FunctionSupport.toLong(args[0])), true)) {
			ids.add(incident.getId());
		}
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug(String.format("Incidents of case %s: %s", args[0], ids));
		}
		return ids;
	}

	public int getArgumentCount() {
		return 1;
	}
}
