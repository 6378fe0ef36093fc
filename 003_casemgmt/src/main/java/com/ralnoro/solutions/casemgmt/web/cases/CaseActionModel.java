package com.ralnoro.solutions.casemgmt.web.cases;

import com.ralnoro.solutions.casemgmt.cpb.component.CaseIncidentsGridDataStore;
import com.ralnoro.solutions.casemgmt.cpb.web.action.CaseIncidentsAction;
import com.ralnoro.solutions.casemgmt.dao.util.DBField;
import com.ralnoro.solutions.casemgmt.domain.Case;
import com.ralnoro.solutions.casemgmt.domain.Incident;
import com.ralnoro.solutions.casemgmt.service.CaseService;
import com.ralnoro.solutions.casemgmt.service.IncidentService;
import com.ralnoro.solutions.casemgmt.service.ServiceLocator;
import com.ralnoro.solutions.casemgmt.util.SecurityUtil;
import com.ralnoro.solutions.casemgmt.web.entity.AbstractEntityActionModel;
import com.ralnoro.solutions.cpb.web.runtime.WebUIContext;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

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

	/**
	 * Stores the case, then gives it the incidents added to its incidents grid (those of another or no
	 * case), with their financial items.
	 */
	@Override
	public void saveEntity(Case toSave, WebUIContext uiContext) throws Exception {
		// Stored first, so a new case has the key the incidents are pointed at.
		super.saveEntity(toSave, uiContext);
		CaseIncidentsGridDataStore store = CaseIncidentsGridDataStore.getOrCreate(uiContext,
				uiContext.getUIDefinition().getScreenByID(uiContext.getScreenID()), false);
		List<Long> keys = new ArrayList<Long>();
		// Without a store no incident moves, but the financial items step still runs with an empty
		// list.
		for (Map<String, Object> row : store == null ? new ArrayList<Map<String, Object>>() : store.getData(uiContext)) {
			// Rows already on this case are skipped; rows of no case hold null and are moved.
			if (!toSave.getKey().equals(row.get(DBField.INCIDENT_CASE_RK.getQualifiedFieldName()))) {
				keys.add((Long) row.get(DBField.INCIDENT_INCIDENT_RK.getQualifiedFieldName()));
			}
		}
		IncidentService incidentService = ServiceLocator.getIncidentService();
		List<Incident> incidents = incidentService.getEntities(keys, true);
		for (Incident incident : incidents) {
			incident.setField(DBField.INCIDENT_CASE_RK, toSave.getKey());
			incidentService.saveEntity(incident);
		}
		// Only the incidents moved now pass on their financial items; those already on the case do
		// not.
		CaseIncidentsAction.copyIncidentFinancialItemsToCase(incidents, uiContext);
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
		// Any other command, or none, answers false.
		return "commit".equals(getRequest().getParameter("command"));
	}
}
