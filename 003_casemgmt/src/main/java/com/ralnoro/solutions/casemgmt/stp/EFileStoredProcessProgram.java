package com.ralnoro.solutions.casemgmt.stp;

import com.ralnoro.services.storedprocess.ProgramContext;
import com.ralnoro.services.storedprocess.StoredProcessProgram;
import com.ralnoro.solutions.casemgmt.domain.Report;
import com.ralnoro.solutions.casemgmt.service.ServiceLocator;

import java.util.List;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.log4j.Logger;

/**
 * The application's e-file stored process (spring/stp-context.xml installs it) in its plainest
 * form: it writes the e-file of the parameter efile_rk as an XML document listing its reports,
 * publishes it as efile_&lt;key&gt;.xml, and answers the e-file fields to set as a query string:
 * EFILE.RESULTCODE=FAILURE when the e-file has no report, else SUCCESS and the status GENERATED.
 */
public class EFileStoredProcessProgram implements StoredProcessProgram {

	private static final Logger LOGGER = Logger.getLogger(EFileStoredProcessProgram.class);

	@Override
	public void run(ProgramContext context) throws Exception {
		long efileKey = Long.parseLong(context.getParameter("efile_rk"));
		List<Report> reports = ServiceLocator.getReportService().getEFileReports(efileKey);
		StringBuilder efile = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><efile key=\"" + efileKey + "\">");
		for (Report report : reports) {
			efile.append("<report id=\"").append(StringEscapeUtils.escapeXml(report.getId())).append("\"/>");
		}
		context.addPackageFile("efile_" + efileKey + ".xml", "text/xml", efile.append("</efile>").toString().getBytes("UTF-8"));
		String result = reports.isEmpty() ? "EFILE.RESULTCODE=FAILURE" : "EFILE.RESULTCODE=SUCCESS&EFILE.EFILE_STATUS_CD='GENERATED'";
		LOGGER.info("e-file " + efileKey + " with " + reports.size() + " reports: " + result);
		context.getWebout().write(result.getBytes("UTF-8"));
	}
}
