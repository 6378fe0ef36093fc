package com.ralnoro.solutions.casemgmt.cpb.component;

import com.ralnoro.solutions.cpb.runtime.EvaluationException;
import com.ralnoro.solutions.cpb.screendefs.DataStore;
import com.ralnoro.solutions.cpb.web.runtime.DataGridRenderContext;

/**
 * The PartyEntitiesGrid component: the cases or incidents (parameter "tableName": CASE or INCIDENT)
 * the party is related to, with the party's relationships to each ("TEMP.PARTY.RELATIONSHIPS").
 */
public class PartyEntitiesGridComponent extends AbstractECMGridComponent {

	public static final String COMPONENT_NAME = "PartyEntitiesGrid";

	public PartyEntitiesGridComponent() {
		super(COMPONENT_NAME, "sas-ecm/components/PartyEntitiesGrid");
	}

	@Override
	protected DataStore createDataStore(DataGridRenderContext rc) throws EvaluationException {
		// Building the rows is left to PartyEntitiesGridDataStore.
		return new PartyEntitiesGridDataStore(rc);
	}
}
