package com.ralnoro.solutions.casemgmt.service;

import com.ralnoro.solutions.casemgmt.domain.Report;

import java.util.List;

/**
 * The Report service.
 */
public interface ReportService extends EntityServiceInterface<Report> {

	/**
	 * @return the report with that key, or null (also when checkPermissions and none of the user's
	 *         groups may see it)
	 */
	Report getReport(long key, boolean checkPermissions);

	/**
	 * Makes the user the owner of the report.
	 */
	void setOwnerUserId(long key, String ownerUserId);

	/**
	 * @return the newest report of the correction chain that starts with the root report
	 */
	Report getLastReportInCorrectionChain(Long rootReportKey);

	/**
	 * @return the reports of the e-file that the signed-in user may see
	 */
	List<Report> getEFileReports(long efileKey);
}
