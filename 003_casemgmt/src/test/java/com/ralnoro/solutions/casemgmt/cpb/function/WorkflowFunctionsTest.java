/*
 * Before each test, stores a case in REVIEW status, opens a UI context on a minimal case screen,
 * and binds the case and its entity name. It also builds, without starting it, a workflow of two
 * activities: Review leads through "done" to Approve, which belongs to another user. Tests start
 * the workflow in the injected engine under the id "CASE:" plus the case key, complete tasks, and
 * check the workflow functions between steps. The review and workflow fields let tests complete
 * tasks and attach data objects.
 */
package com.ralnoro.solutions.casemgmt.cpb.function;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.ralnoro.solutions.casemgmt.dao.DataLayerTestBase;
import com.ralnoro.solutions.casemgmt.service.ServiceLocator;
import com.ralnoro.solutions.cpb.expr.Expression;
import com.ralnoro.solutions.cpb.runtime.EvaluationException;
import com.ralnoro.solutions.cpb.screendefs.xml.XMLUIDefinitionParser;
import com.ralnoro.solutions.cpb.web.runtime.DefaultWebUIContextFactory;
import com.ralnoro.solutions.cpb.web.runtime.WebUIContext;
import com.ralnoro.workflow.framework.client.DataObject;
import com.ralnoro.workflow.framework.client.Task;
import com.ralnoro.workflow.framework.client.Transition;
import com.ralnoro.workflow.framework.client.WorkflowEngine;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;

import org.junit.Before;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpSession;

/**
 * The workflow functions and workflow operands, looked up by name through expressions evaluated on the screen of a case
 * made here, whose workflow (review, then another user's approval) runs in the workflow engine of
 * the web application's Spring context. Registered by the start of that context.
 */
public class WorkflowFunctionsTest extends DataLayerTestBase {

	/**
	 * Taken from the web application's Spring context, the same engine the functions consult.
	 */
	@Autowired
	private WorkflowEngine workflowEngine;

	private WebUIContext context;
	/**
	 * Key of the case stored before each test; it forms the engine's "CASE:" key and the admin
	 * parameters.
	 */
	private long key;
	private Task workflow;
	private Task review;

	@Before
	public void openCaseScreen() throws Exception {
		// The status REVIEW is what IsCurrentStatus compares against.
		key = insert("CASE", "case_id, case_status_cd", user + "-1", "REVIEW");
		MockHttpServletRequest request = new MockHttpServletRequest("GET", "/casemgmt/case.do");
		request.setSession(new MockHttpSession());
		String definition = "<ui-definition type='case'><screen id='main'/></ui-definition>";
		context = DefaultWebUIContextFactory.getInstance(request).createUIContext(
				XMLUIDefinitionParser.parse(new ByteArrayInputStream(definition.getBytes(StandardCharsets.UTF_8)), "test.xml"), null);
		// The functions find the case through the primary entity name and the entity bound under
		// it.
		context.setValue("PRIMARY_ENTITY_NAME", "CASE");
		context.setValue("CASE.ENTITY", ServiceLocator.getCaseService().getCase(key, true));

		// The id carries the test's user, which GetWorkflowAdminParams later reports as "wf-" plus
		// user.
		workflow = new Task("wf-" + user, "Investigation");
		review = new Task("review", "Review");
		// The transition named "done" leads to the task with id "approve".
		review.addTransition(new Transition("done", "Reviewed", "approve"));
		Task approve = new Task("approve", "Approve");
		// Owned by another user, Approve is never workable for the test's user.
		approve.setOwner("other" + user);
		// A transition with no target, so completing Approve ends the workflow.
		approve.addTransition(new Transition("approved", "Approved", null));
		workflow.addChild(review);
		workflow.addChild(approve);
	}

	private Object evaluate(String expression) throws EvaluationException {
		return new Expression(expression).evaluate(context);
	}

	@Test
	public void anActivityIsWorkableForItsOwnerWhileStartedAndStartedForEveryone() throws Exception {
		// Before startWorkflow no activity counts as started.
		assertEquals(Boolean.FALSE, evaluate("IsWorkflowActivityStarted('Review')"));
		workflowEngine.startWorkflow("CASE:" + key, workflow);

		assertEquals(Boolean.TRUE, evaluate("IsWorkableActivity('Review')"));
		assertEquals(Boolean.TRUE, evaluate("IsWorkflowActivityStarted('Review')"));
		assertEquals(Boolean.FALSE, evaluate("IsWorkflowActivityStarted('Approve')"));

		// Completing Review as the test's user moves the workflow on to Approve.
		workflowEngine.completeTask(review, "done", user);

		assertEquals(Boolean.FALSE, evaluate("IsWorkableActivity('Review')"));
		// Approve is started but belongs to the other user, so it is not workable for this one.
		assertEquals(Boolean.FALSE, evaluate("IsWorkableActivity('Approve')"));
		assertEquals(Boolean.TRUE, evaluate("IsWorkflowActivityStarted('Approve')"));
	}

	@Test
	public void aWorkflowIsActiveUntilItsLastActivityIsCompletedAndIsNamedForItsAdministration() throws Exception {
		// the case's own workflow, which the engine started at the first question, then the newer one started here
		assertEquals(Boolean.TRUE, evaluate("IsWorkflowActive()"));
		// The colon of "CASE:" plus key is sent URL-encoded as %3A.
		assertEquals("entityType=CASE&key=" + key + "&workflowId=CASE%3A" + key, evaluate("GetWorkflowAdminParams()"));
		workflowEngine.startWorkflow("CASE:" + key, workflow);

		assertEquals(Boolean.TRUE, evaluate("IsWorkflowActive()"));
		// The workflow started here is now the one reported.
		assertEquals("entityType=CASE&key=" + key + "&workflowId=wf-" + user, evaluate("GetWorkflowAdminParams()"));

		workflowEngine.completeTask(review, "done", user);
		// The second child is Approve, completed by its owner.
		workflowEngine.completeTask(workflow.getChildren().get(1), "approved", "other" + user);

		assertEquals(Boolean.FALSE, evaluate("IsWorkflowActive()"));
	}

	/** A data object (by a field of the case or its own label) of a workable activity first, else of the workflow; typed variants check the type. */
	@Test
	public void workflowOperandsAreReadFromTheWorkableActivitiesThenFromTheWorkflow() throws Exception {
		// Workflow-level data objects; Review adds its own AMOUNT, which takes precedence while
		// Review is workable.
		workflow.addDataObject(new DataObject("PRIORITY_CD", DataObject.Type.TEXT, "HIGH"));
		workflow.addDataObject(new DataObject("AMOUNT", DataObject.Type.NUMBER, "7"));
		workflow.addDataObject(new DataObject("DUE", DataObject.Type.DATE, "2026-01-31"));
		review.addDataObject(new DataObject("AMOUNT", DataObject.Type.NUMBER, "1200.5"));
		// Nothing is found until the workflow is started.
		assertNull(evaluate("GetWorkflowOperandValue('CASE.PRIORITY_CD')"));
		workflowEngine.startWorkflow("CASE:" + key, workflow);

		// The case field name resolves to the data object labelled PRIORITY_CD.
		assertEquals("HIGH", evaluate("GetWorkflowOperandValue('CASE.PRIORITY_CD')"));
		// 1200.5 comes from Review, not the workflow's 7.
		assertEquals(1200.5, evaluate("GetWorkflowOperandNumberValue('AMOUNT')"));
		assertEquals(new SimpleDateFormat("yyyy-MM-dd").parse("2026-01-31"), evaluate("GetWorkflowOperandDateValue('DUE')"));
		// A typed getter returns null for a data object of another type instead of converting it.
		assertNull(evaluate("GetWorkflowOperandDateValue('AMOUNT')"));
		assertNull(evaluate("GetWorkflowOperandNumberValue('PRIORITY_CD')"));

		workflowEngine.completeTask(review, "done", user);
		// Once Review is done no activity is workable for this user, so the value falls back to
		// the workflow's "7", read as 7.0.
		assertEquals(7.0, evaluate("GetWorkflowOperandNumberValue('AMOUNT')"));
	}

	@Test
	public void theCurrentStatusIsTheStatusCodeOfThePrimaryEntity() throws Exception {
		assertEquals(Boolean.TRUE, evaluate("IsCurrentStatus('REVIEW')"));
		assertEquals(Boolean.FALSE, evaluate("IsCurrentStatus('CLOSED')"));

		// Once the primary entity is INCIDENT, the case status and the admin parameters are no
		// longer found.
		context.setValue("PRIMARY_ENTITY_NAME", "INCIDENT");
		assertEquals(Boolean.FALSE, evaluate("IsCurrentStatus('REVIEW')"));
		assertNull(evaluate("GetWorkflowAdminParams()"));
	}
}
