/*
 * Finds the keys of the incidents that belong to a case by running a search on the incident entity
 * type. The search is filtered on the incident's case key column equalling the given key and
 * sorted on the incident key column. The static getIncidentKeys holds the query, so
 * GetIncidentIdsForCase can run the same one before loading the incidents.
 */
package com.ralnoro.solutions.casemgmt.cpb.function;

import com.ralnoro.solutions.casemgmt.dao.util.DBField;
import com.ralnoro.solutions.casemgmt.domain.EntityType;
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
import com.ralnoro.solutions.cpb.web.datagrid.GridSortInfoImpl;

import java.util.List;

import org.apache.log4j.Logger;

@FunctionDescription("Returns the keys of the incidents of the case that the user may see, in the order of their keys.")
@FunctionReturnType("List")
@FunctionArguments({ @FunctionArgument(name = "caseKey", type = "Long", description = "The key of the case.") })
@FunctionExamples(@FunctionExample(description = "Passes the incidents of the case to a report.", code = "  <set name=\"TEMP.INCIDENT_KEYS\" value=\"GetIncidentKeysForCase(CASE.CASE_RK)\" />\n"))
public class GetIncidentKeysForCase extends Function {
	private static final Logger LOGGER = Logger.getLogger(GetIncidentKeysForCase.class);

	@Override
	public Object evaluate(Object... args) throws EvaluationException {
		if (args == null || args.length != getArgumentCount()) {
			throw new EvaluationException("GetIncidentKeysForCase requires 1 parameter, the case key");
		}
		// FunctionSupport.toLong converts the case key before the search, and the list returned is
		// the one the search DAO gave, unchanged.
		List<Long> keys = getIncidentKeys(FunctionSupport.toLong(args[0]));
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug(String.format("Incidents of case %s: %s", args[0], keys));
		}
		return keys;
	}

	public int getArgumentCount() {
		return 1;
	}

	/** @return the keys of the incidents of the case, through the search DAO */
	static List<Long> getIncidentKeys(Long caseKey) {
		// The filter compares DBField.INCIDENT_CASE_RK with the case key by
		// SearchFilterType.EQUAL. The sort names one field, the incident key column, whose name is
		// taken by getFieldName.
		return FunctionSupport.getSearchDao().getEntityKeys(new BasicSearchFilter(DBField.INCIDENT_CASE_RK, SearchFilterType.EQUAL, caseKey),
				new GridSortInfoImpl(new String[] { DBField.INCIDENT_INCIDENT_RK.getFieldName() }, new int[] { 0 }), null, EntityType.INCIDENT);
	}
}
