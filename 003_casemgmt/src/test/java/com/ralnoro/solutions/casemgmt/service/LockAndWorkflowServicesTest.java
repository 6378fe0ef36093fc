/*
 * Drives the workflow service against workflows started in the workflow engine. The test stores a
 * case, whose first workflow the engine starts on its own. It then starts a newer workflow with
 * one unowned task and one task owned by another user. It checks which root task wins, which tasks
 * are workable, that the auto-open transition is taken once, and that deleting a workflow leaves
 * the other.
 */
package com.ralnoro.solutions.casemgmt.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ralnoro.solutions.casemgmt.dao.DataLayerTestBase;
import com.ralnoro.solutions.casemgmt.domain.Case;
import com.ralnoro.workflow.framework.client.Task;
import com.ralnoro.workflow.framework.client.Transition;
import com.ralnoro.workflow.framework.client.WorkflowEngine;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Workflows in the workflow engine, through the workflow service.
 */
public class LockAndWorkflowServicesTest extends DataLayerTestBase {

	/**
	 * Used to start a workflow directly beside the service under test, and to list the started
	 * tasks the service needs.
	 */
	@Autowired
	private WorkflowEngine workflowEngine;

	@Test
	public void theNewestWorkflowOfAnEntityGivesItsWorkableTasksAndOpeningTakesItsAutoOpenTransition() {
		long key = insert("CASE", "case_id", user + "-1");
		Case entity = ServiceLocator.getCaseService().getCase(key, true);
		WorkflowService workflows = ServiceLocator.getWorkflowService();
		// the case's own workflow, which the engine starts at the first question
		Task old = workflows.getRootTask(entity);
		assertEquals("Case investigation", old.getLabel());

		Task current = new Task("new", "Review");
		Task review = new Task("n1", "Review the case");
		Transition open = new Transition("open", "Opened", "n2");
		// The autoOpen attribute marks the transition that applyAutoOpenEntityTransition looks
		// for.
		open.setAttribute("autoOpen", "true");
		review.addTransition(open);
		Task decide = new Task("n2", "Decide");
		// Owning the task for another user keeps it off the signed-in user's workable list once
		// Review is done.
		decide.setOwner("someone");
		current.addChild(review);
		current.addChild(decide);
		workflowEngine.startWorkflow("CASE:" + key, current);

		assertEquals(current, workflows.getRootTask(entity));
		// Root tasks are listed oldest first, while getRootTask returns the newest one.
		assertEquals(Arrays.asList(old, current), workflows.getRootTasks(entity.getHandle()));
		assertEquals(Collections.singletonList(review), workflows.getWorkableTasks(entity));

		// The call takes Opened on Review and records the signed-in user as completer. A second
		// call finds no workable task with such a transition and returns false.
		assertTrue(workflows.applyAutoOpenEntityTransition(entity, current, workflows.getWorkableTasks(current),
				workflowEngine.getStartedTasks(current)));
		assertEquals(open, workflows.getSelectedTransition(review));
		assertEquals(user, review.getCompletedBy());
		assertTrue("the next task is another user's", workflows.getWorkableTasks(entity).isEmpty());
		assertFalse(workflows.applyAutoOpenEntityTransition(entity, current, workflows.getWorkableTasks(current),
				workflowEngine.getStartedTasks(current)));

		workflows.deleteWorkflow(old);
		assertEquals(Collections.singletonList(current), workflows.getRootTasks(entity.getHandle()));
	}
}
