package com.ralnoro.solutions.casemgmt.util;

import com.ralnoro.solutions.casemgmt.domain.FieldDefinition;
import com.ralnoro.workflow.framework.client.Task;
import com.ralnoro.workflow.framework.client.Transition;

/**
 * How the workflow's tasks, transitions and data objects are named on the pages.
 */
public final class WorkflowHelper {

	/**
	 * No instances; the helpers are static.
	 */
	private WorkflowHelper() {
	}

	/**
	 * @return the name shown for the task
	 */
	public static String getLocalName(Task task) {
		// The label is shown as it is; nothing here translates it.
		return task.getLabel();
	}

	/**
	 * @return the name shown for the transition
	 */
	public static String getLocalName(Transition transition) {
		return transition.getLabel();
	}

	/**
	 * @return the display name of the user who completed the task, or "" when nobody has
	 */
	public static String getCompletedBy(Task task) {
		return UserDisplayUtil.getUserDisplayName(task.getCompletedBy());
	}

	/**
	 * @return the label of the workflow data object that carries the entity's field: the field's
	 *         name (for example CASE_STATUS_CD for CASE.CASE_STATUS_CD)
	 */
	public static String getDataObjectName(FieldDefinition field) {
		// Only the field name without its table, so same-named fields of two entities give the
		// same data object label.
		return field.getFieldName();
	}
}
