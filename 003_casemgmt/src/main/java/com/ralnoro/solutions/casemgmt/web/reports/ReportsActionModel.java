package com.ralnoro.solutions.casemgmt.web.reports;

import com.ralnoro.solutions.casemgmt.domain.BaseEntity;
import com.ralnoro.solutions.casemgmt.domain.EntityType;
import com.ralnoro.solutions.casemgmt.domain.Report;
import com.ralnoro.solutions.casemgmt.service.ReportService;
import com.ralnoro.solutions.casemgmt.web.entity.AbstractEntityActionModel;

import java.sql.Timestamp;

import javax.servlet.http.HttpServletRequest;

/**
 * The model of the report page for one request.
 */
public class ReportsActionModel extends AbstractEntityActionModel<Report, ReportsForm> {
	public ReportsActionModel(ReportService service) {
		super(service);
	}

	public static ReportsActionModel getFromRequest(HttpServletRequest request) {
		return (ReportsActionModel) getModel(request);
	}

	@Override
	public String getNewEntityUIDefinitionFileName() {
		return "Report.xml";
	}

	@Override
	protected String getMessagePrefix() {
		return "report";
	}

	/** @return whether the request commits the workflow changes made on the page (the command commit) */
	public boolean isCommitWorkflowChanges() {
		// Only the exact value "commit" counts; any other command, or none, gives false.
		return "commit".equals(getRequest().getParameter("command"));
	}

	/**
	 * @param type the parent entity type, CASE or INCIDENT
	 * @return the creation time of the parent entity of a new report, null when there is none
	 */
	public Timestamp getParentCreateTimestamp(Long parentKey, String type) {
		// An unknown type name, a null key or no entity found all give null.
		EntityType entityType = EntityType.find(type);
		BaseEntity parent = entityType == null || parentKey == null ? null
				: entityType.getService().getEntity(parentKey.longValue(), false);
		return parent == null ? null : parent.getCreateTimestamp();
	}
}
