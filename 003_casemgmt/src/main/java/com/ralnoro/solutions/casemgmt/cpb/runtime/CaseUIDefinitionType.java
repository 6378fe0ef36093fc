package com.ralnoro.solutions.casemgmt.cpb.runtime;

import com.ralnoro.solutions.casemgmt.domain.EntityType;

/**
 * The screens of a case: its fields, its parties, incidents, linked cases, financial items, reports, comments, history and workflow.
 */
public class CaseUIDefinitionType extends AppUIDefinitionType {

	/**
	 * These names are added to the built-in components. The variables are the fields of CASE.
	 */
	public CaseUIDefinitionType() {
		super(EntityType.CASE, "CaseIncidentsGrid", "CasePartiesGrid", "EnhancedPartyRelationshipGrid", "LinkedCasesGrid",
				"FinancialItemsGrid", "ReportsGrid", "GenericEntityGrid", "SelectableDataGrid", "FileEditor", "Comments",
				"EntityEventGrid", "WorkflowGrid", "WorkflowAdminComponent");
	}
}
