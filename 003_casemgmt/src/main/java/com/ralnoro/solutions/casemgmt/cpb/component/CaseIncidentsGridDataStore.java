package com.ralnoro.solutions.casemgmt.cpb.component;

import com.ralnoro.solutions.casemgmt.dao.util.DBField;
import com.ralnoro.solutions.casemgmt.domain.BaseEntity;
import com.ralnoro.solutions.casemgmt.domain.Incident;
import com.ralnoro.solutions.casemgmt.service.IncidentService;
import com.ralnoro.solutions.casemgmt.service.ServiceLocator;
import com.ralnoro.solutions.cpb.runtime.EvaluationException;
import com.ralnoro.solutions.cpb.runtime.UIContext;
import com.ralnoro.solutions.cpb.screendefs.DataGrid;
import com.ralnoro.solutions.cpb.screendefs.Screen;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The incidents of the screen's case (INCIDENT.CASE_RK), one row each; incidents being added to the
 * case are added as rows until the case is saved.
 */
public class CaseIncidentsGridDataStore extends EntityGridDataStore {

	public CaseIncidentsGridDataStore(DataGrid grid, Screen screen) {
		super(grid, screen);
	}

	/**
	 * The store of the screen's CaseIncidentsGrid; with create, one is installed when the grid has
	 * none. Null when the screen has no such grid.
	 */
	public static CaseIncidentsGridDataStore getOrCreate(UIContext uiContext, Screen screen, boolean create) {
		// Only the first grid using the component counts; later ones are ignored.
		for (DataGrid grid : screen.getDataGrids()) {
			if (CaseIncidentsGridComponent.COMPONENT_NAME.equals(grid.getComponentName())) {
				// Without create, this returns null when the grid has no store yet.
				if (grid.getDataStore() == null && create) {
					grid.setDataStore(new CaseIncidentsGridDataStore(grid, screen));
				}
				return (CaseIncidentsGridDataStore) grid.getDataStore();
			}
		}
		return null;
	}

	@Override
	protected List<? extends BaseEntity> getEntities(UIContext uiContext) throws EvaluationException {
		Long caseKey = getKey(uiContext, DBField.CASE_CASE_RK);
		// With no case key in the context, the grid is empty and no service is called.
		if (caseKey == null) {
			return new ArrayList<Incident>();
		}
		IncidentService incidentService = ServiceLocator.getIncidentService();
		return incidentService.getEntities(incidentService.getIncidentKeysForCase(caseKey), true);
	}

	/** Adds a row for each incident that the grid does not show yet. */
	public void addRecordsForIncidents(List<Incident> incidents, UIContext uiContext) throws EvaluationException {
		// The shown keys are compared with equals, so a row key of another numeric type than the
		// incident key does not match.
		List<Object> shown = new ArrayList<Object>();
		for (Map<String, Object> row : getData(uiContext)) {
			shown.add(row.get(DBField.INCIDENT_INCIDENT_RK.getQualifiedFieldName()));
		}
		List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
		// The shown list is not updated in this loop, so the same incident given twice is added
		// twice.
		for (Incident incident : incidents) {
			if (!shown.contains(incident.getKey())) {
				// The field map is copied, so changes to the row do not reach the incident's map.
				rows.add(new HashMap<String, Object>(incident.getAllFields()));
			}
		}
		addRecords(rows);
	}
}
