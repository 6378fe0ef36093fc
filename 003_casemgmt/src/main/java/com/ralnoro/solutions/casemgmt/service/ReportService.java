package com.ralnoro.solutions.casemgmt.service;

import com.ralnoro.solutions.casemgmt.domain.EventType;
import com.ralnoro.solutions.casemgmt.domain.Report;

import java.util.List;
import java.util.Map;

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
	 * Gives the report a new status, recorded as an event of the type with the text.
	 * @return whether the report exists
	 */
	boolean setReportStatus(long key, String statusCode, EventType eventType, String eventText);

	/**
	 * Sets fields of the report (qualified field name to value): columns and user-defined fields.
	 */
	void setFields(long key, Map<String, Object> values);

	/**
	 * @return the newest report of the correction chain that starts with the root report
	 */
	Report getLastReportInCorrectionChain(Long rootReportKey);

	/**
	 * @return the reports of the e-file that the signed-in user may see
	 */
	List<Report> getEFileReports(long efileKey);

	/**
	 * @return the reports whose parent is the entity (pointer tag e.g. "CASE", and key)
	 */
	List<Report> getReports(String pointerTag, long entityKey);
}
