package com.ralnoro.solutions.casemgmt.cpb.component;

import com.ralnoro.solutions.cpb.runtime.EvaluationException;
import com.ralnoro.solutions.cpb.screendefs.DataStore;
import com.ralnoro.solutions.cpb.web.runtime.DataGridRenderContext;

/**
 * The CaseIncidentsGrid component: the incidents of the case. Incidents are added to the case in the
 * case-incidents search dialog (CaseIncidentsAction, which reads the grid's reference tables
 * "sourceSystemCdTable" and "incidentTypeTable" from its state) and stay in the grid's store until the
 * case is saved.
 */
public class CaseIncidentsGridComponent extends AbstractEntityRelationshipGridComponent {

	public static final String COMPONENT_NAME = "CaseIncidentsGrid";

	public CaseIncidentsGridComponent() {
		// The store is built from the grid and screen alone. getOrCreate in the data store can
		// install the same kind of store outside drawing; whichever runs first is kept, since a
		// store is only made for a grid without one.
		super(COMPONENT_NAME, "sas-ecm/components/CaseIncidentsGrid");
	}

	@Override
	protected DataStore createDataStore(DataGridRenderContext rc) throws EvaluationException {
		return new CaseIncidentsGridDataStore(rc.getDataGrid(), rc.getScreen());
	}
}
