/*
 * Tells expressions whether a case or incident already has an open report of a given type, other
 * than the report being edited. It builds an AND search filter on the report's parent type, parent
 * key and type code, and asks the search DAO for the matching report keys. Those reports are then
 * loaded through the report service and each is tested with isOpen. The report whose key matches
 * the fourth argument is skipped.
 */
package com.ralnoro.solutions.casemgmt.cpb.function;

import com.ralnoro.solutions.casemgmt.dao.util.DBField;
import com.ralnoro.solutions.casemgmt.domain.EntityType;
import com.ralnoro.solutions.casemgmt.domain.FieldDefinition;
import com.ralnoro.solutions.casemgmt.domain.Report;
import com.ralnoro.solutions.casemgmt.search.BasicSearchFilter;
import com.ralnoro.solutions.casemgmt.search.CompositeSearchFilter;
import com.ralnoro.solutions.casemgmt.search.SearchFilter;
import com.ralnoro.solutions.casemgmt.search.SearchFilterType;
import com.ralnoro.solutions.casemgmt.search.SearchOperatorType;
import com.ralnoro.solutions.casemgmt.service.ServiceLocator;
import com.ralnoro.solutions.cpb.docs.FunctionArgument;
import com.ralnoro.solutions.cpb.docs.FunctionArguments;
import com.ralnoro.solutions.cpb.docs.FunctionDescription;
import com.ralnoro.solutions.cpb.docs.FunctionExample;
import com.ralnoro.solutions.cpb.docs.FunctionExamples;
import com.ralnoro.solutions.cpb.docs.FunctionReturnType;
import com.ralnoro.solutions.cpb.expr.function.Function;
import com.ralnoro.solutions.cpb.runtime.EvaluationException;

import org.apache.log4j.Logger;

@FunctionDescription("Tells whether the case or incident has another open report of the type.")
@FunctionReturnType("Boolean")
@FunctionArguments({ @FunctionArgument(name = "parentObjectName", type = "String", description = "CASE or INCIDENT."),
		@FunctionArgument(name = "parentKey", type = "Long", description = "The key of the case or incident."),
		@FunctionArgument(name = "reportTypeCd", type = "String", description = "The report type code."),
		@FunctionArgument(name = "reportKey", type = "Long", description = "The report itself (null for a new one).") })
@FunctionExamples(@FunctionExample(description = "Refuses a second open SAR for the case.", code = "  <validation test=\"!IsReportTypeOpenAlready('CASE', CASE.CASE_RK, 'SAR', null)\" message=\"report.type.open.txt\" />\n"))
public class IsReportTypeOpenAlready extends Function {
	private static final Logger LOGGER = Logger.getLogger(IsReportTypeOpenAlready.class);

	@Override
	public Object evaluate(Object... args) throws EvaluationException {
		// All four arguments are required; the report key may be null for a new report.
		if (args == null || args.length != getArgumentCount()) {
			throw new EvaluationException("IsReportTypeOpenAlready requires 4 parameters, the parent type name, its key, the report type code and the report key");
		}
		// All three conditions must hold. The parent type is matched by the entity type's pointer
		// tag rather than its name, and the report type code is compared exactly as passed.
		SearchFilter filter = new CompositeSearchFilter(SearchOperatorType.AND,
				new BasicSearchFilter(DBField.RR_PARENT_OBJECT_NM, SearchFilterType.EQUAL, FunctionSupport.toEntityType(args[0]).getPointerTag()),
				new BasicSearchFilter(DBField.RR_PARENT_OBJECT_RK, SearchFilterType.EQUAL, FunctionSupport.toLong(args[1])),
				new BasicSearchFilter(new FieldDefinition("RR.RR_TYPE_CD"), SearchFilterType.EQUAL, args[2]));
		// Only open reports count, so a closed report of the same type never blocks a new one.
		boolean open = false;
		// The keys are loaded as full Report objects because openness is read from each report and
		// is not part of the filter. getEntityKeys gets null for its two middle arguments and
		// EntityType.RR as the type searched.
		for (Report report : ServiceLocator.getReportService().getEntities(FunctionSupport.getSearchDao().getEntityKeys(filter, null, null, EntityType.RR), false)) {
			// For example, if reports 10 (open) and 11 (closed) match, report key 10 gives false
			// and a null report key gives true, because 10 is open and is not the report itself.
			open = open || (report.isOpen() && !report.getKey().equals(FunctionSupport.toLong(args[3])));
		}
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug(String.format("%s %s has an open %s report: %s", args[0], args[1], args[2], open));
		}
		return Boolean.valueOf(open);
	}

	public int getArgumentCount() {
		return 4;
	}
}
