/*
 * Stand-in for a site's stored process ecmrr_efile (spring/stp-context.xml installs it), in its
 * plainest form: it writes the e-file of the parameter efile_rk as an XML document listing its
 * reports, publishes it as efile_<key>.xml, and answers the e-file fields to set as a query string:
 * EFILE.RESULTCODE=FAILURE when the e-file has no report, else SUCCESS and the status GENERATED.
 */
package com.ralnoro.services.storedprocess.programs;

import com.ralnoro.services.storedprocess.ProgramContext;
import com.ralnoro.services.storedprocess.StoredProcessProgram;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import javax.sql.DataSource;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.log4j.Logger;

public class EFileStoredProcessProgram implements StoredProcessProgram {

	private static final Logger LOGGER = Logger.getLogger(EFileStoredProcessProgram.class);

	private final DataSource dataSource;
	private final String schema;

	/** @param schema the schema of the case-management tables */
	public EFileStoredProcessProgram(DataSource dataSource, String schema) {
		this.dataSource = dataSource;
		this.schema = schema;
	}

	public void run(ProgramContext context) throws Exception {
		long efileKey = Long.parseLong(context.getParameter("efile_rk"));
		StringBuilder efile = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><efile key=\"" + efileKey + "\">");
		int reports = 0;
		try (Connection connection = dataSource.getConnection(); PreparedStatement query = connection.prepareStatement(
				"select rr_id from " + schema + ".RR_LIVE where efile_rk = ? order by efile_report_seq_no, rr_rk")) {
			query.setLong(1, efileKey);
			try (ResultSet rows = query.executeQuery()) {
				for (; rows.next(); reports++) {
					efile.append("<report id=\"").append(StringEscapeUtils.escapeXml(rows.getString(1))).append("\"/>");
				}
			}
		}
		context.addPackageFile("efile_" + efileKey + ".xml", "text/xml", efile.append("</efile>").toString().getBytes("UTF-8"));
		String result = reports == 0 ? "EFILE.RESULTCODE=FAILURE" : "EFILE.RESULTCODE=SUCCESS&EFILE.EFILE_STATUS_CD='GENERATED'";
		LOGGER.info("e-file " + efileKey + " with " + reports + " reports: " + result);
		context.getWebout().write(result.getBytes("UTF-8"));
	}
}
