package com.ralnoro.solutions.casemgmt.cpb.runtime;

import com.ralnoro.solutions.casemgmt.domain.EntityType;

/**
 * The screens of a regulatory report: its parent and e-file, its suspects, comments, history and workflow; what it allows is registered also without the case-management licence.
 */
public class ReportUIDefinitionType extends AppUIDefinitionType {

	/**
	 * These names are added to the built-in components. The variables are the fields of RR.
	 */
	public ReportUIDefinitionType() {
		super(EntityType.RR, "ReportParentLink", "ReportEFileLink", "SARSuspect", "ReportsGrid",
				"GenericEntityGrid", "SelectableDataGrid", "FileEditor", "Comments", "EntityEventGrid", "WorkflowGrid",
				"WorkflowAdminComponent");
	}
}
