package com.ralnoro.solutions.casemgmt.cpb.component;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ralnoro.solutions.casemgmt.cpb.runtime.CaseUIDefinitionType;
import com.ralnoro.solutions.casemgmt.cpb.component.workflow.WorkflowUIService;
import com.ralnoro.solutions.casemgmt.cpb.runtime.EFileUIDefinitionType;
import com.ralnoro.solutions.casemgmt.cpb.runtime.PartyUIDefinitionType;
import com.ralnoro.solutions.casemgmt.cpb.runtime.ReportUIDefinitionType;
import com.ralnoro.solutions.casemgmt.cpb.web.datagrid.sorter.ReferenceTableDataGridColumnSorter;
import com.ralnoro.solutions.casemgmt.domain.Incident;
import com.ralnoro.solutions.casemgmt.service.ServiceLocator;
import com.ralnoro.solutions.cpb.runtime.FieldParametersImpl;
import com.ralnoro.solutions.cpb.web.runtime.ScreenRenderer;
import com.ralnoro.solutions.cpb.web.runtime.WebUIContext;
import com.ralnoro.workflow.framework.client.Task;
import com.ralnoro.workflow.framework.client.Transition;
import com.ralnoro.workflow.framework.client.WorkflowEngine;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Test;

/**
 * The grid components drawing the rows of the data made here: those the licence lets into the
 * registry on their page by the framework's screen renderer, the others by a call to the component.
 */
public class GridComponentsTest extends ScreenTestBase {

	@Test
	public void caseGridsShowTheCasePartiesWithTheirRelationshipsAndTheCaseIncidents() throws Exception {
		long ann = insert("PARTY", "party_id, party_full_nm", user + "-ann", "Ann Smith");
		long bob = insert("PARTY", "party_id, party_full_nm", user + "-bob", "Bob Jones");
		long caseKey = insert("CASE", "case_id", user + "-1");
		long otherCase = insert("CASE", "case_id", user + "-2");
		jdbc.update("insert into casemgmt.CASE_X_PARTY values (?, ?, 'WITN', null), (?, ?, 'SUBJ', 'Main'), (?, ?, 'VICT', null), (?, ?, 'SUBJ', null)",
				caseKey, ann, caseKey, bob, caseKey, ann, otherCase, bob);
		insert("INCIDENT", "incident_id, case_rk", user + "-in", caseKey);
		insert("INCIDENT", "incident_id", user + "-out");
		WebUIContext context = createContext("<datagrid name='PARTIES' component='CasePartiesGrid'><column name='PARTY.PARTY_ID'/>"
				+ "<column name='TEMP.PARTY.RELATIONSHIP' renderer='sas_refTableRenderer' renderer-args='RT_PARTY_RELATIONSHIP'/>"
				+ "<param name='relationshipTypeTable' value=\"'RT_PARTY_RELATIONSHIP'\"/></datagrid>"
				+ "<datagrid name='INCIDENTS' component='CaseIncidentsGrid'><column name='INCIDENT.INCIDENT_ID'/></datagrid>"
				+ "<datagrid name='LINKED' component='LinkedCasesGrid'><column name='CASE.CASE_ID'/></datagrid>",
				new CaseUIDefinitionType(), "CASE", "CASE.CASE_RK", caseKey);

		String parties = render(new CasePartiesGridComponent(), context, "PARTIES");
		// one row per relationship, in party order; the codes shown by the relationship table's names
		assertTrue(parties, parties.contains("<td>" + user + "-ann</td><td>Victim</td></tr>\n<tr><td>" + user
				+ "-ann</td><td>Witness</td></tr>\n<tr><td>" + user + "-bob</td><td>Subject</td></tr>\n</table>"));
		assertEquals("RT_INCIDENT_TYPE", AbstractEntityRelationshipGridComponent.getState(context, "PARTIES").getReferenceTable("incidentTypeTable"));
		String incidents = render(new CaseIncidentsGridComponent(), context, "INCIDENTS");
		assertTrue(incidents, incidents.contains("<td>" + user + "-in</td>"));
		assertFalse(incidents, incidents.contains(user + "-out"));
		String linked = render(new LinkedCasesGridComponent(), context, "LINKED");
		assertTrue(linked, linked.contains("<td>" + user + "-2</td>"));
		assertFalse(linked, linked.contains("<td>" + user + "-1</td>"));
	}

	@Test
	public void incidentAddedToANewCaseIsShownOnceBesidesItsIncidents() throws Exception {
		long caseKey = insert("CASE", "case_id", user + "-1");
		insert("INCIDENT", "incident_id, case_rk", user + "-in", caseKey);
		long added = insert("INCIDENT", "incident_id", user + "-added");
		WebUIContext context = createContext("<datagrid name='INCIDENTS' component='CaseIncidentsGrid'><column name='INCIDENT.INCIDENT_ID'/></datagrid>",
				new CaseUIDefinitionType(), "CASE", "CASE.CASE_RK", caseKey);
		CaseIncidentsGridDataStore store = CaseIncidentsGridDataStore.getOrCreate(context, context.getUIDefinition().getScreenByID("main"), true);
		List<Incident> incident = Collections.singletonList(ServiceLocator.getIncidentService().getIncident(added, true));
		store.addRecordsForIncidents(incident, context);
		store.addRecordsForIncidents(incident, context);

		String incidents = render(new CaseIncidentsGridComponent(), context, "INCIDENTS");
		assertEquals(incidents, 2, incidents.split("<tr><td>", -1).length - 1);
		assertTrue(incidents, incidents.contains("<td>" + user + "-added</td>"));
	}

	@Test
	public void efilePageShowsTheReportsOfTheEFile() throws Exception {
		long efile = insert("EFILE", "efile_id", user + "-1");
		insert("RR", "rr_id, efile_rk, efile_report_seq_no", user + "-r2", efile, 2);
		insert("RR", "rr_id, efile_rk, efile_report_seq_no", user + "-r1", efile, 1);
		insert("RR", "rr_id", user + "-other");
		WebUIContext context = createContext("<datagrid name='REPORTS' component='EFileReportsGrid'><column name='RR.RR_ID'/></datagrid>",
				new EFileUIDefinitionType(), "EFILE", "EFILE.EFILE_RK", efile);

		new ScreenRenderer("main", "efileForm", context, request).write(pageContext, pageContext.getOut());

		String page = response.getContentAsString();
		assertTrue(page, page.contains("<td>" + user + "-r1</td></tr>\n<tr><td>" + user + "-r2</td>"));
		assertFalse(page, page.contains(user + "-other"));
	}

	@Test
	public void workflowGridShowsTheUsersActivitiesThenOthersThenTheCompletedOnes() throws Exception {
		long caseKey = insert("CASE", "case_id", user + "-1");
		Task workflow = new Task("wf-" + user, "Investigation");
		Task review = new Task("review", "Review");
		review.addTransition(new Transition("done", "Reviewed", "approve"));
		Task approve = new Task("approve", "Approve");
		approve.setOwner("other" + user);
		workflow.addChild(review);
		workflow.addChild(approve);
		((WorkflowEngine) ServiceLocator.getService("workflowEngine")).startWorkflow("CASE:" + caseKey, workflow);
		String screen = "<datagrid name='WORKFLOW' component='WorkflowGrid'><column name='WorkflowGrid.activity'/>"
				+ "<column name='WorkflowGrid.completed_user_id'/></datagrid>";
		WebUIContext context = createContext(screen, new CaseUIDefinitionType(), "CASE", "CASE.CASE_RK", caseKey);
		context.setValue("CASE.ENTITY", ServiceLocator.getCaseService().getCase(caseKey, true));
		new ScreenRenderer("main", "caseForm", context, request).write(pageContext, pageContext.getOut());
		assertTrue(response.getContentAsString(), response.getContentAsString().contains("<tr><td>Review</td><td></td></tr>\n</table>"));
		assertTrue(((Map<?, ?>) context.getValue(WorkflowUIService.PROCESS_STATUS_MAP_KEY)).containsKey("review"));

		((WorkflowEngine) ServiceLocator.getService("workflowEngine")).completeTask(review, "done", user);
		context = createContext(screen, new CaseUIDefinitionType(), "CASE", "CASE.CASE_RK", caseKey);
		context.setValue("CASE.ENTITY", ServiceLocator.getCaseService().getCase(caseKey, true));
		response.resetBuffer();
		new ScreenRenderer("main", "caseForm", context, request).write(pageContext, pageContext.getOut());
		assertTrue(response.getContentAsString(), response.getContentAsString().contains(
				"<tr><td>Approve</td><td></td></tr>\n<tr><td>Review</td><td>" + user + "</td></tr>"));
	}

	@Test
	public void partyGridsShowPartiesOfTheSameNameThoseSharingACaseAndThePartysHistory() throws Exception {
		long ann = insert("PARTY", "party_id, party_full_nm", user + "-ann", "Ann Smith");
		insert("PARTY", "party_id, party_full_nm", user + "-ann2", "Ann Smith");
		long bob = insert("PARTY", "party_id, party_full_nm", user + "-bob", "Bob Jones");
		long caseKey = insert("CASE", "case_id", user + "-1");
		jdbc.update("insert into casemgmt.CASE_X_PARTY values (?, ?, 'SUBJ', null), (?, ?, 'WITN', null)", caseKey, ann, caseKey, bob);
		jdbc.update("insert into casemgmt.ECM_EVENT (entity_nm, entity_rk, event_type_cd, event_desc, create_user_id) values "
				+ "('PARTY', ?, 'UPDATE', 'Renamed', ?), ('CASE', ?, 'UPDATE', 'Other', ?)", ann, user, ann, user);
		WebUIContext context = createContext("<datagrid name='SAME' component='IdenticalPartiesGrid'><column name='PARTY.PARTY_ID'/></datagrid>"
				+ "<datagrid name='LINKED' component='LinkedPartiesGrid'><column name='PARTY.PARTY_ID'/><column name='TEMP.PARTY.RELATIONSHIP'/>"
				+ "<param name='relationshipTypeTable' value=\"'RT_PARTY_RELATIONSHIP'\"/></datagrid>"
				+ "<datagrid name='HISTORY' component='EntityEventGrid'><column name='ECM_EVENT.EVENT_DESC'/></datagrid>",
				new PartyUIDefinitionType(), "PARTY", "PARTY.PARTY_RK", ann);

		new ScreenRenderer("main", "partyForm", context, request).write(pageContext, pageContext.getOut());
		String history = response.getContentAsString();
		assertTrue(history, history.contains("<tr><td>Renamed</td></tr>\n</table>"));
		String same = render(new IdenticalPartiesGridComponent(), context, "SAME");
		assertTrue(same, same.contains("<tr><td>" + user + "-ann2</td></tr>\n</table>"));
		String linked = render(new LinkedPartiesGridComponent(), context, "LINKED");
		assertTrue(linked, linked.endsWith("<tr><td>" + user + "-bob</td><td>WITN</td></tr>\n</table>\n"));
	}

	@Test
	public void reportPageLinksTheReportsCaseAndEFileAndOffersTheCasePartiesAsSuspects() throws Exception {
		long ann = insert("PARTY", "party_id", user + "-ann");
		long caseKey = insert("CASE", "case_id", user + "-case");
		jdbc.update("insert into casemgmt.CASE_X_PARTY values (?, ?, 'SUBJ', null)", caseKey, ann);
		long efile = insert("EFILE", "efile_id", user + "-efile");
		long report = insert("RR", "rr_id, parent_object_nm, parent_object_rk, efile_rk", user + "-1", "CASE", caseKey, efile);
		WebUIContext context = createContext("<field name='TEMP.PARENT' component='ReportParentLink'/>"
				+ "<field name='TEMP.EFILE' component='ReportEFileLink'/><field name='X_SAR.X_SUSPECT_RK' component='SARSuspect'/>",
				new ReportUIDefinitionType(), "RR", "RR.RR_RK", report);
		// the report's fields, as its screen holds them
		for (Map.Entry<String, Object> field : ServiceLocator.getReportService().getReport(report, true).getAllFields().entrySet()) {
			context.setValue(field.getKey(), field.getValue());
		}
		context.setValue("X_SAR.X_SUSPECT_RK", ann);

		new ScreenRenderer("main", "reportForm", context, request).write(pageContext, pageContext.getOut());

		String page = response.getContentAsString();
		assertTrue(page, page.contains("/ViewObject.do?objectType=CASE&amp;readOnly=false&amp;popup=false&amp;key=" + caseKey + "\">" + user + "-case</a>"));
		assertTrue(page, page.contains("objectType=EFILE&amp;readOnly=false&amp;popup=false&amp;key=" + efile + "\">" + user + "-efile</a>"));
		assertTrue(page, page.contains("<option value=\"" + ann + "\" selected>" + user + "-ann</option>"));
	}

	@Test
	public void referenceTableSorterOrdersCodesByTheirNames() {
		jdbc.update("insert into casemgmt.REF_TABLE_VALUE (ref_table_nm, value_cd, value_desc, display_order_no) values "
				+ "('X_RT_TEST', 'A', 'Zebra', 1), ('X_RT_TEST', 'B', 'Apple', 2)");
		FieldParametersImpl params = new FieldParametersImpl();
		params.setValue("referenceTable", "X_RT_TEST");
		List<Object> codes = Arrays.<Object>asList("A", null, "UNKNOWN", "B");
		Collections.sort(codes, new ReferenceTableDataGridColumnSorter(params));
		assertEquals(Arrays.<Object>asList(null, "B", "UNKNOWN", "A"), codes);
	}
}
