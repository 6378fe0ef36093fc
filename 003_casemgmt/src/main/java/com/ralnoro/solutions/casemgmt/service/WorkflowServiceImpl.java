/*
 * Finds an entity's workflows in the workflow engine by the business-object string "<type>:<key>",
 * and treats the last one the engine returns as current. An activity is workable when it is one of
 * the engine's started tasks of that root and has no owner or is owned by the signed-in user's id
 * from SecurityUtil. Opening an entity completes, for each started workable task, the first
 * transition whose autoOpen attribute parses as true.
 */
package com.ralnoro.solutions.casemgmt.service;

import com.ralnoro.solutions.casemgmt.domain.BaseEntity;
import com.ralnoro.solutions.casemgmt.domain.EntityHandle;
import com.ralnoro.solutions.casemgmt.util.SecurityUtil;
import com.ralnoro.workflow.framework.client.Task;
import com.ralnoro.workflow.framework.client.Transition;
import com.ralnoro.workflow.framework.client.WorkflowEngine;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * The workflows through the workflow engine, where an entity's workflows are attached to the
 * business object "&lt;entity type&gt;:&lt;key&gt;" (for example "CASE:12").
 */
public class WorkflowServiceImpl implements WorkflowService {

	private static final Logger logger = Logger.getLogger(WorkflowServiceImpl.class);

	/** Transition attribute that marks the transition taken when the entity is opened for editing. */
	public static final String AUTO_OPEN_ATTRIBUTE = "autoOpen";

	private final WorkflowEngine workflowEngine;

	public WorkflowServiceImpl(WorkflowEngine workflowEngine) {
		this.workflowEngine = workflowEngine;
	}

	/**
	 * @return the business object of the entity in the workflow engine
	 */
	public static String getBusinessObject(EntityHandle handle) {
		return handle.getEntityType().name() + ":" + handle.getKey();
	}

	@Override
	public Task getRootTask(BaseEntity entity) {
		// An unsaved entity is never looked up in the engine; it gets null.
		if (!entity.isSaved()) {
			return null;
		}
		List<Task> workflows = getRootTasks(entity.getHandle());
		// The last element of the engine's list is the current workflow; an empty list gives null.
		return workflows.isEmpty() ? null : workflows.get(workflows.size() - 1);
	}

	@Override
	public List<Task> getRootTasks(EntityHandle handle) {
		return workflowEngine.getWorkflows(getBusinessObject(handle));
	}

	@Override
	public List<Task> getWorkableTasks(BaseEntity entity) {
		Task root = getRootTask(entity);
		return root == null ? new ArrayList<Task>() : getWorkableTasks(root);
	}

	@Override
	public List<Task> getWorkableTasks(Task root) {
		String userId = SecurityUtil.getCurrentUserId();
		List<Task> workable = new ArrayList<Task>();
		for (Task task : workflowEngine.getStartedTasks(root)) {
			// A task with a null owner is workable by anyone; when nobody is signed in, only those
			// tasks match.
			if (task.getOwner() == null || task.getOwner().equals(userId)) {
				workable.add(task);
			}
		}
		return workable;
	}

	@Override
	public Transition getSelectedTransition(Task task) {
		return task.getSelectedTransition();
	}

	@Override
	public void deleteWorkflow(Task root) {
		workflowEngine.deleteWorkflow(root);
	}

	@Override
	public boolean applyAutoOpenEntityTransition(BaseEntity entity, Task root, Collection<Task> workableTasks,
			Collection<Task> startedTasks) {
		boolean applied = false;
		for (Task task : workableTasks) {
			// Only tasks the engine reports as started are completed, even when the caller passes
			// others.
			if (!task.isStarted()) {
				continue;
			}
			for (Transition transition : task.getTransitions().values()) {
				if (Boolean.parseBoolean(transition.getAttribute(AUTO_OPEN_ATTRIBUTE))) {
					workflowEngine.completeTask(task, transition.getName(), SecurityUtil.getCurrentUserId());
					if (logger.isDebugEnabled()) {
						logger.debug("Opening " + entity + " took " + transition + " of " + task);
					}
					applied = true;
					// At most one transition is taken per task, but the loop goes on to the next
					// task, so one call may complete several tasks.
					break;
				}
			}
		}
		return applied;
	}
}
