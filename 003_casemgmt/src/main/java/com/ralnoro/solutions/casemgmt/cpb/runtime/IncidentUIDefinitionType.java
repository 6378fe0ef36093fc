package com.ralnoro.solutions.casemgmt.cpb.runtime;

import com.ralnoro.solutions.casemgmt.domain.EntityType;

/**
 * The screens of an incident: its fields, its parties, its case, financial items, reports, comments and history.
 */
public class IncidentUIDefinitionType extends AppUIDefinitionType {

	/**
	 * These names are added to the built-in components. The variables are the fields of INCIDENT.
	 */
	public IncidentUIDefinitionType() {
		super(EntityType.INCIDENT, "IncidentPartiesGrid", "EnhancedPartyRelationshipGrid", "IncidentCaseLink",
				"FinancialItemsGrid", "ReportsGrid", "GenericEntityGrid", "SelectableDataGrid", "FileEditor", "Comments",
				"EntityEventGrid");
	}
}
