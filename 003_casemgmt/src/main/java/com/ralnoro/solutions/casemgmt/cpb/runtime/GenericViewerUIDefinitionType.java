package com.ralnoro.solutions.casemgmt.cpb.runtime;

/**
 * The generic read-only viewer screens (lists and overviews not of one entity).
 */
public class GenericViewerUIDefinitionType extends AppUIDefinitionType {

	/**
	 * There is no entity type, so these screens declare no field variables.
	 */
	public GenericViewerUIDefinitionType() {
		super(null, "GenericEntityGrid", "SelectableDataGrid", "ToDoListGrid", "WorkflowAdminComponent");
	}
}
