package com.ralnoro.solutions.casemgmt.cpb.component.workflow;

import com.ralnoro.solutions.casemgmt.cpb.component.AbstractECMGridComponent;
import com.ralnoro.solutions.casemgmt.domain.BaseEntity;
import com.ralnoro.solutions.casemgmt.util.WorkflowProcessItems;
import com.ralnoro.solutions.cpb.runtime.EvaluationException;
import com.ralnoro.solutions.cpb.runtime.UIContext;
import com.ralnoro.solutions.cpb.screendefs.DataStore;
import com.ralnoro.solutions.cpb.web.runtime.DataGridRenderContext;
import com.ralnoro.workflow.framework.client.Task;

import java.util.ArrayList;
import java.util.List;

/**
 * The WorkflowGrid component: the activities of the workflow of the screen's entity (its primary
 * entity, "&lt;TYPE&gt;.ENTITY"): first those the user may work (with the choice of their status),
 * then those started and not yet completed that the user may not work, then the completed ones.
 */
public class WorkflowGridComponent extends AbstractECMGridComponent {

	public static final String COMPONENT_NAME = "WorkflowGrid";

	public WorkflowGridComponent() {
		super(COMPONENT_NAME, "sas-ecm/components/WorkflowGrid");
	}

	/** The activities the grid shows, by group. */
	static class WorkflowGridModel {
		List<Task> myCurrentTasks = new ArrayList<Task>();
		List<Task> otherCurrentTasks = new ArrayList<Task>();
		List<Task> completedTasks = new ArrayList<Task>();
	}

	@Override
	protected DataStore createDataStore(DataGridRenderContext rc) throws EvaluationException {
		UIContext uiContext = rc.getUIContext();
		Object type = uiContext.getValue("PRIMARY_ENTITY_NAME");
		// The entity is read under "<type>.ENTITY", e.g. "CASE.ENTITY" when PRIMARY_ENTITY_NAME is
		// CASE. No type or no entity leaves all three groups empty.
		BaseEntity entity = type == null ? null : (BaseEntity) uiContext.getValue(type + ".ENTITY");
		WorkflowGridModel model = new WorkflowGridModel();
		if (entity != null) {
			WorkflowProcessItems items = WorkflowProcessItems.getOrCreateProcessItems(uiContext, entity);
			model.myCurrentTasks.addAll(items.getWorkableTasks());
			// A started task the user may also work is shown only in the first group; contains
			// compares with Task.equals.
			for (Task task : items.getStartedTasks()) {
				if (!model.myCurrentTasks.contains(task)) {
					model.otherCurrentTasks.add(task);
				}
			}
			// Completed rows come from the root's children only. Without a root there are none.
			for (Task task : items.getRoot() == null ? new ArrayList<Task>() : items.getRoot().getChildren()) {
				if (task.isCompleted()) {
					model.completedTasks.add(task);
				}
			}
		}
		// The data store is built even for an empty model, so the grid is still drawn.
		return new WorkflowGridDataStore(rc, model);
	}
}
