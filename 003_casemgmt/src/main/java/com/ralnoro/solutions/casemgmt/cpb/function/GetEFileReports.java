/*
 * Fetches the reports of one e-file from the report service, after checking for one argument, and
 * returns the service's list unchanged.
 */
package com.ralnoro.solutions.casemgmt.cpb.function;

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

import java.util.List;

import org.apache.log4j.Logger;

@FunctionDescription("Returns the reports of the e-file that the user may see.")
@FunctionReturnType("List")
@FunctionArguments({ @FunctionArgument(name = "efileKey", type = "Long", description = "The key of the e-file.") })
@FunctionExamples(@FunctionExample(description = "Counts the reports of the e-file.", code = "  <set name=\"TEMP.REPORTS\" value=\"GetEFileReports(EFILE.EFILE_RK)\" />\n"))
public class GetEFileReports extends Function {
	private static final Logger LOGGER = Logger.getLogger(GetEFileReports.class);

	@Override
	public Object evaluate(Object... args) throws EvaluationException {
		if (args == null || args.length != getArgumentCount()) {
			throw new EvaluationException("GetEFileReports requires 1 parameter, the e-file key");
		}
		// The result of toLong is unboxed with longValue because the service takes a primitive. An
		// argument that converts to null therefore throws NullPointerException here rather than
		// reaching the service.
		List<Report> reports = ServiceLocator.getReportService().getEFileReports(FunctionSupport.toLong(args[0]).longValue());
		if (LOGGER.isDebugEnabled()) {
			// size() is called only when debug logging is on, so with it off the list is never
			// touched before it is returned.
			LOGGER.debug(String.format("%d reports of e-file %s", reports.size(), args[0]));
		}
		return reports;
	}

	public int getArgumentCount() {
		return 1;
	}
}
