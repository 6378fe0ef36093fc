package com.ralnoro.solutions.casemgmt.cpb.component.workflow;

import com.ralnoro.solutions.cpb.runtime.component.ComponentDefinition;

/**
 * The definition of the WorkflowGrid: it needs no parameter (its rows are the activities of the
 * workflow of the screen's entity).
 */
public class WorkflowGridComponentDefinition extends ComponentDefinition {

	/**
	 * Uses the component's name, so this definition pairs with WorkflowGridComponent.
	 */
	public WorkflowGridComponentDefinition() {
		super(WorkflowGridComponent.COMPONENT_NAME);
	}
}
