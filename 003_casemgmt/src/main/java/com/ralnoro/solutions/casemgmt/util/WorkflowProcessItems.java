package com.ralnoro.solutions.casemgmt.util;

import com.ralnoro.solutions.casemgmt.domain.BaseEntity;
import com.ralnoro.solutions.casemgmt.service.ServiceLocator;
import com.ralnoro.solutions.casemgmt.service.WorkflowService;
import com.ralnoro.solutions.cpb.runtime.UIContext;
import com.ralnoro.workflow.framework.client.Task;
import com.ralnoro.workflow.framework.client.WorkflowEngine;

import java.util.ArrayList;
import java.util.List;

/**
 * An entity's workflow as a page shows it: the current workflow, its activities that the
 * signed-in user may work and all its started activities. Read once per UI context, where it is
 * kept under {@link #UI_CONTEXT_KEY}.
 */
public class WorkflowProcessItems {

	/** The UI context value holding the items. */
	public static final String UI_CONTEXT_KEY = "TEMP.WORKFLOW_PROCESS_ITEMS";

	private final Task root;
	private final List<Task> workableTasks;
	private final List<Task> startedTasks;

	/**
	 * Only getOrCreateProcessItems calls this, so the workflow service is read once per UI
	 * context.
	 */
	private WorkflowProcessItems(BaseEntity entity) {
		WorkflowService workflowService = ServiceLocator.getWorkflowService();
		root = workflowService.getRootTask(entity);
		// An entity without a workflow gets empty lists, so pages can iterate without a null
		// check.
		if (root == null) {
			workableTasks = new ArrayList<Task>();
			startedTasks = new ArrayList<Task>();
		} else {
			workableTasks = workflowService.getWorkableTasks(root);
			startedTasks = ((WorkflowEngine) ServiceLocator.getService("workflowEngine")).getStartedTasks(root);
		}
	}

	/**
	 * @return the items kept in the UI context, read for the entity when the context has none
	 */
	public static WorkflowProcessItems getOrCreateProcessItems(UIContext uiContext, BaseEntity entity) {
		WorkflowProcessItems items = (WorkflowProcessItems) uiContext.getValue(UI_CONTEXT_KEY);
		// The entity is read only when the context holds no items yet; later calls get these items
		// whatever entity they pass.
		if (items == null) {
			items = new WorkflowProcessItems(entity);
			uiContext.setValue(UI_CONTEXT_KEY, items);
		}
		return items;
	}

	/**
	 * @return the entity's current workflow, or null
	 */
	public Task getRoot() {
		return root;
	}

	public List<Task> getWorkableTasks() {
		return workableTasks;
	}

	public List<Task> getStartedTasks() {
		return startedTasks;
	}
}
