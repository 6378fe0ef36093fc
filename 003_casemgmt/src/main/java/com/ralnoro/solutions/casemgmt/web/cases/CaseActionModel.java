package com.ralnoro.solutions.casemgmt.web.cases;

import com.ralnoro.solutions.casemgmt.domain.Case;
import com.ralnoro.solutions.casemgmt.service.CaseService;
import com.ralnoro.solutions.casemgmt.util.SecurityUtil;
import com.ralnoro.solutions.casemgmt.web.entity.AbstractEntityActionModel;

import javax.servlet.http.HttpServletRequest;

/**
 * The model of the case page for one request.
 */
public class CaseActionModel extends AbstractEntityActionModel<Case, CaseForm> {
	public CaseActionModel(CaseService service) {
		super(service);
	}

	public static CaseActionModel getFromRequest(HttpServletRequest request) {
		return (CaseActionModel) getModel(request);
	}

	/** A new case is assigned to the user who creates it. */
	@Override
	public Case createEntity() {
		Case entity = super.createEntity();
		entity.setInvestigatorUserId(SecurityUtil.getCurrentUserId());
		return entity;
	}

	@Override
	public String getNewEntityUIDefinitionFileName() {
		return "Case.xml";
	}

	@Override
	protected String getMessagePrefix() {
		return "case";
	}

	/** @return whether the request commits the workflow changes made on the page (the command commit) */
	public boolean isCommitWorkflowChanges() {
		return "commit".equals(getRequest().getParameter("command"));
	}
}
