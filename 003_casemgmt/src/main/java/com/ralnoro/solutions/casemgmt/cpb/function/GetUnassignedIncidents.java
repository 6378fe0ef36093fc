/*
 * Expression function with no arguments that lists incidents flagged as unassigned. It asks the
 * search DAO from FunctionSupport for the keys of incidents whose TEMP_UNASSIGNED_INCIDENT_FLG
 * equals "Y", sorted on the incident key. It then loads the incident objects for those keys from
 * the incident service.
 */
package com.ralnoro.solutions.casemgmt.cpb.function;

import com.ralnoro.solutions.casemgmt.dao.util.DBField;
import com.ralnoro.solutions.casemgmt.domain.Incident;
import com.ralnoro.solutions.casemgmt.search.BasicSearchFilter;
import com.ralnoro.solutions.casemgmt.search.SearchFilterType;
import com.ralnoro.solutions.casemgmt.search.SimpleSearchFilter;
import com.ralnoro.solutions.casemgmt.service.ServiceLocator;
import com.ralnoro.solutions.cpb.docs.FunctionArgument;
import com.ralnoro.solutions.cpb.docs.FunctionArguments;
import com.ralnoro.solutions.cpb.docs.FunctionDescription;
import com.ralnoro.solutions.cpb.docs.FunctionExample;
import com.ralnoro.solutions.cpb.docs.FunctionExamples;
import com.ralnoro.solutions.cpb.docs.FunctionReturnType;
import com.ralnoro.solutions.cpb.expr.function.Function;
import com.ralnoro.solutions.cpb.runtime.EvaluationException;
import com.ralnoro.solutions.cpb.web.datagrid.GridSortInfoImpl;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

@FunctionDescription("Returns the incidents that belong to no case and that the user may see, in the order of their keys.")
@FunctionReturnType("List")
@FunctionExamples(@FunctionExample(description = "Offers the open incidents for a new case.", code = "  <set name=\"TEMP.INCIDENTS\" value=\"GetUnassignedIncidents()\" />\n"))
public class GetUnassignedIncidents extends Function {
	private static final Logger LOGGER = Logger.getLogger(GetUnassignedIncidents.class);

	@Override
	public Object evaluate(Object... args) throws EvaluationException {
		// The literal 0 here and getArgumentCount agree; a null array is accepted as no arguments.
		if (args != null && args.length != 0) {
			throw new EvaluationException("GetUnassignedIncidents takes no parameters");
		}
		List<SimpleSearchFilter> filters = new ArrayList<SimpleSearchFilter>();
		// The only filter: the flag column must equal "Y"; further conditions would be added to
		// this same list.
		filters.add(new BasicSearchFilter(DBField.TEMP_UNASSIGNED_INCIDENT_FLG, SearchFilterType.EQUAL, "Y"));
		// The sort info names one column, the incident key, with direction code 0; the third
		// argument of getOrderedIncidentKeys is passed as null.
		List<Long> keys = FunctionSupport.getSearchDao().getOrderedIncidentKeys(filters,
				new GridSortInfoImpl(new String[] { DBField.INCIDENT_INCIDENT_RK.getFieldName() }, new int[] { 0 }), null);
		// The keys go in the order the search returned them, together with the flag true, and the
		// service's list is returned as is.
		List<Incident> incidents = ServiceLocator.getIncidentService().getEntities(keys, true);
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug(String.format("%d unassigned incidents", incidents.size()));
		}
		return incidents;
	}

	public int getArgumentCount() {
		return 0;
	}
}
