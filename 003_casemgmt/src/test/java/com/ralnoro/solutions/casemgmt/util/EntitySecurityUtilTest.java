/*
 * Checks EntitySecurityUtil's edit, unlock, access and reassign decisions on rows stored by each
 * test. signIn always adds the test's group, through which the user sees the stored rows, to the
 * authorities each test gives. The users' group is expected to edit only its own work or work with
 * an unowned workflow task, and the supervisors' group to unlock and reassign others'. Workflows
 * started here add workable or foreign-owned tasks, and an authentication without the test's group
 * shows access is decided by group.
 */
package com.ralnoro.solutions.casemgmt.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ralnoro.solutions.casemgmt.dao.DataLayerTestBase;
import com.ralnoro.solutions.casemgmt.domain.EntityHandle;
import com.ralnoro.solutions.casemgmt.domain.EntityType;
import com.ralnoro.solutions.casemgmt.service.ServiceLocator;
import com.ralnoro.workflow.framework.client.Task;
import com.ralnoro.workflow.framework.client.WorkflowEngine;

import java.sql.Timestamp;

import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.authority.AuthorityUtils;
import org.springframework.security.core.context.SecurityContextHolder;

/**
 * Who may edit, unlock, reach and reassign the entities stored by each test, as the signed-in user
 * with the groups (and so the capabilities) each test gives.
 */
public class EntitySecurityUtilTest extends DataLayerTestBase {

	/**
	 * Authority of the regular users' group, whose capabilities the tests rely on.
	 */
	private static final String USERS = "GROUP_Ent Case Mgmt Users";
	/**
	 * Adding this group gives the wider edit, unlock and reassign rights the tests expect.
	 */
	private static final String SUPERVISORS = "GROUP_Ent Case Mgmt Supervisors";

	/**
	 * Used to start workflows directly on stored entities, so their tasks affect editability.
	 */
	@Autowired
	private WorkflowEngine workflowEngine;

	@Test
	public void casesAreEditableByCapabilityOwnershipAndWorkableTasks() {
		long mine = insert("CASE", "case_id, investigator_user_id", user + "-1", user);
		long others = insert("CASE", "case_id, investigator_user_id", user + "-2", "someone");
		// Closed and owned by another user, so only the supervisors' group is expected to edit it.
		long closedOthers = insert("CASE", "case_id, investigator_user_id, close_dttm", user + "-3", "someone",
				new Timestamp(System.currentTimeMillis()));
		// Stored straight into CASE_LIVE with a key from the sequence, not through the insert
		// helper, so the user is expected not to see it.
		long hidden = jdbc.queryForObject("select nextval('casemgmt.case_rk_seq')", Long.class);
		jdbc.update("insert into casemgmt.CASE_LIVE (case_rk, case_id, investigator_user_id) values (?, ?, ?)", hidden,
				user + "-4", user);

		signIn(USERS);
		assertTrue(EntitySecurityUtil.isCaseEditable(mine));
		// The String overload is expected to give the same answer as the long one.
		assertFalse(EntitySecurityUtil.isCaseEditable(String.valueOf(others)));
		assertFalse("a case the user cannot see", EntitySecurityUtil.isCaseEditable(hidden));

		Task workflow = new Task("wf-" + others, "Review");
		// The child task has no owner, so the signed-in user can work it.
		workflow.addChild(new Task("a1", "Investigate"));
		workflowEngine.startWorkflow("CASE:" + others, workflow);
		assertTrue("a workable task makes it editable", EntitySecurityUtil.isEntityEditable(new EntityHandle(EntityType.CASE, others)));

		signIn(USERS, SUPERVISORS);
		assertTrue(EntitySecurityUtil.isCaseEditable(closedOthers));
		// The same key under the financial item type is not editable.
		assertFalse(EntitySecurityUtil.isEntityEditable(new EntityHandle(EntityType.FINANCIAL_ITEM, closedOthers)));
	}

	@Test
	public void otherEntitiesNeedTheirEditCapabilityAndReportsAnOpenReportOrAWorkableTask() {
		long incident = insert("INCIDENT", "incident_id", user + "-1");
		long party = insert("PARTY", "party_id", user + "-1");
		long efile = insert("EFILE", "efile_id", user + "-1");
		long open = insert("RR", "rr_id", user + "-1");
		// open_flg false marks this report as closed.
		long closed = insert("RR", "rr_id, open_flg", user + "-2", Boolean.FALSE);
		long inWorkflow = insert("RR", "rr_id", user + "-3");
		// This workflow's only task is owned by another user, so it gives the signed-in user no
		// workable task.
		Task workflow = new Task("wf-" + inWorkflow, "Filing");
		Task activity = new Task("b1", "Approve");
		activity.setOwner("someone");
		workflow.addChild(activity);
		workflowEngine.startWorkflow("RR:" + inWorkflow, workflow);
		// outside a workflow (the one the engine started at the first question is dropped), an open report is editable
		workflowEngine.deleteWorkflow(workflowEngine.getWorkflows("RR:" + closed).get(0));

		signIn(USERS);
		assertTrue(EntitySecurityUtil.isIncidentEditable(incident));
		assertTrue(EntitySecurityUtil.isPartyEditable(party));
		assertTrue(EntitySecurityUtil.isEFileEditable(efile));
		assertTrue(EntitySecurityUtil.isReportEditable(open));
		assertFalse(EntitySecurityUtil.isReportEditable(closed));
		assertFalse("the workflow's task is another user's", EntitySecurityUtil.isReportEditable(inWorkflow));

		// Without the users' group the edit capabilities are gone.
		signIn("GROUP_Other Users");
		assertFalse(EntitySecurityUtil.isEntityEditable(new EntityHandle(EntityType.INCIDENT, incident)));
		assertFalse(EntitySecurityUtil.isEntityEditable(new EntityHandle(EntityType.RR, open)));
	}

	@Test
	public void locksAreUnlockableByTheirHolderOrWhoMayReassignAnyCase() {
		long mine = insert("CASE", "case_id", user + "-1");
		long others = insert("CASE", "case_id", user + "-2");
		lock("CASE", mine, user);
		lock("CASE", others, "someone");

		signIn(USERS);
		assertTrue(EntitySecurityUtil.isEntityUnlockable(ServiceLocator.getLockService().getCurrentLock(mine, EntityType.CASE)));
		assertFalse(EntitySecurityUtil.isEntityUnlockable(ServiceLocator.getLockService().getCurrentLock(others, EntityType.CASE)));
		// A case key looked up as an incident has no lock held, so there is nothing to unlock.
		assertFalse("nothing to unlock", EntitySecurityUtil.isEntityUnlockable(
				ServiceLocator.getLockService().getCurrentLock(others, EntityType.INCIDENT)));

		signIn(USERS, SUPERVISORS);
		assertTrue(EntitySecurityUtil.isEntityUnlockable(ServiceLocator.getLockService().getCurrentLock(others, EntityType.CASE)));
	}

	@Test
	public void entitiesAreAccessibleToTheirGroupsAndReassignableByCapability() {
		long mine = insert("CASE", "case_id, investigator_user_id", user + "-1", user);
		long others = insert("CASE", "case_id, investigator_user_id", user + "-2", "someone");
		long incident = insert("INCIDENT", "incident_id", user + "-1");

		signIn(USERS);
		assertTrue(EntitySecurityUtil.isAccessible(ServiceLocator.getCaseService().getCase(mine, false)));
		assertTrue(EntitySecurityUtil.isReassignable(ServiceLocator.getCaseService().getCase(mine, false)));
		assertFalse(EntitySecurityUtil.isReassignable(ServiceLocator.getCaseService().getCase(others, false)));
		assertTrue("the users may edit incidents, which the setting may require",
				EntitySecurityUtil.isReassignable(ServiceLocator.getIncidentService().getIncident(incident, false)));

		// This authentication leaves out the test's group but adds supervisors.
		SecurityContextHolder.getContext().setAuthentication(new UsernamePasswordAuthenticationToken(user, "",
				AuthorityUtils.createAuthorityList(USERS, SUPERVISORS)));
		// Without the case's group the case is inaccessible, yet the supervisors' group can still
		// reassign others' cases.
		assertFalse("not in the case's group", EntitySecurityUtil.isAccessible(ServiceLocator.getCaseService().getCase(mine, false)));
		assertTrue(EntitySecurityUtil.isReassignable(ServiceLocator.getCaseService().getCase(others, false)));
	}

	/** Signs the test's user in with the test's group (which sees the rows) and the given ones. */
	private void signIn(String... authorities) {
		// Builds the authority list with the test's group first, followed by the given authorities
		// in order.
		String[] all = new String[authorities.length + 1];
		all[0] = "GROUP_" + group;
		System.arraycopy(authorities, 0, all, 1, authorities.length);
		SecurityContextHolder.getContext().setAuthentication(new UsernamePasswordAuthenticationToken(user, "",
				AuthorityUtils.createAuthorityList(all)));
	}
}
