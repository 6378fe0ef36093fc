package com.ralnoro.solutions.casemgmt.service;

import com.ralnoro.solutions.casemgmt.domain.BaseEntity;
import com.ralnoro.solutions.casemgmt.domain.EntityHandle;
import com.ralnoro.workflow.framework.client.Task;
import com.ralnoro.workflow.framework.client.Transition;

import java.util.Collection;
import java.util.List;

/**
 * The workflows of the entities, kept by the workflow engine: each workflow (a root task) is
 * attached to one entity and runs its activities.
 */
public interface WorkflowService {

	/**
	 * @return the entity's current workflow (its newest), or null when it has none
	 */
	Task getRootTask(BaseEntity entity);

	/**
	 * @return every workflow of the entity, oldest first
	 */
	List<Task> getRootTasks(EntityHandle handle);

	/**
	 * @return the started activities of the entity's current workflow that the signed-in user may
	 *         work (those assigned to nobody or to the user)
	 */
	List<Task> getWorkableTasks(BaseEntity entity);

	/**
	 * @return the started activities of the workflow that the signed-in user may work
	 */
	List<Task> getWorkableTasks(Task root);

	/**
	 * @return the transition the activity was completed with, or null
	 */
	Transition getSelectedTransition(Task task);

	/**
	 * Drops the workflow from its entity.
	 */
	void deleteWorkflow(Task root);

	/**
	 * Opening an entity for editing completes each workable activity that has a transition marked
	 * to be taken on opening (the transition attribute {@value WorkflowServiceImpl#AUTO_OPEN_ATTRIBUTE}
	 * is "true"), in the name of the signed-in user.
	 * @return whether an activity was completed, so that the entity's status may have changed
	 */
	boolean applyAutoOpenEntityTransition(BaseEntity entity, Task root, Collection<Task> workableTasks,
			Collection<Task> startedTasks);
}
