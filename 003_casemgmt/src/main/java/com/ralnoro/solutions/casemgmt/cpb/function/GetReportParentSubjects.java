/*
 * Finds the parties of a report's parent: it loads the report, resolves the parent's entity type
 * from its object name, reads that case's or incident's party relationships from the matching
 * service and turns them into parties with GetCaseParties.getParties.
 */
package com.ralnoro.solutions.casemgmt.cpb.function;

import com.ralnoro.solutions.casemgmt.domain.EntityType;
import com.ralnoro.solutions.casemgmt.domain.Party;
import com.ralnoro.solutions.casemgmt.domain.Report;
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

@FunctionDescription("Returns the parties (subjects) of the case or incident that the report was filed for, as far as the user may see them.")
@FunctionReturnType("List")
@FunctionArguments({ @FunctionArgument(name = "reportKey", type = "Long", description = "The key of the report.") })
@FunctionExamples(@FunctionExample(description = "Offers the subjects of the parent for a SAR.", code = "  <set name=\"TEMP.SUBJECTS\" value=\"GetReportParentSubjects(RR.RR_RK)\" />\n"))
public class GetReportParentSubjects extends Function {
	private static final Logger LOGGER = Logger.getLogger(GetReportParentSubjects.class);

	@Override
	public Object evaluate(Object... args) throws EvaluationException {
		if (args == null || args.length != getArgumentCount()) {
			throw new EvaluationException("GetReportParentSubjects requires 1 parameter, the report key");
		}
		Long key = FunctionSupport.toLong(args[0]);
		// A key that converts to null skips the lookup; the report and the parent type are then
		// null, and the result stays the empty list.
		Report report = key == null ? null : ServiceLocator.getReportService().getReport(key.longValue(), true);
		EntityType parentType = report == null ? null : EntityType.find(report.getParentObjectName());
		// The empty list is also the result for a parent type other than CASE or INCIDENT.
		List<Party> parties = new ArrayList<Party>();
		// parentType is non-null only when a report was loaded, so report can be dereferenced in
		// both branches.
		if (parentType == EntityType.CASE) {
			parties = GetCaseParties.getParties(ServiceLocator.getCaseService().getCasePartyRelationships(report.getParentObjectKey()));
		} else if (parentType == EntityType.INCIDENT) {
			parties = GetCaseParties.getParties(ServiceLocator.getIncidentService().getIncidentPartyRelationships(report.getParentObjectKey()));
		}
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug(String.format("%d subjects of the parent %s of report %s", parties.size(), parentType, key));
		}
		return parties;
	}

	public int getArgumentCount() {
		return 1;
	}
}
