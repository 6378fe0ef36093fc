package com.ralnoro.solutions.casemgmt.cpb.runtime;

import com.ralnoro.solutions.casemgmt.domain.EntityType;

/**
 * The screens of an e-file: its reports, its filing and filing history; what it allows is registered also without the case-management licence.
 */
public class EFileUIDefinitionType extends AppUIDefinitionType {

	/**
	 * These names are added to the built-in components. The variables are the fields of EFILE.
	 */
	public EFileUIDefinitionType() {
		super(EntityType.EFILE, "EFileReportsGrid", "EFiling", "EFilingHistory", "GenerateEFileButton",
				"GenericEntityGrid", "SelectableDataGrid", "FileEditor", "Comments", "EntityEventGrid", "WorkflowGrid");
	}
}
