/*
 * Checks grid components by saving rows through JDBC, building a one-screen UI definition over the
 * saved entity with createContext, and drawing each grid through render, which first asserts that
 * the registry does not hold the component. The response is made anew for each test but shared by
 * every render call within one test, so each string returned holds all the grids drawn so far.
 * That is why the checks use contains or endsWith rather than equality. The last test orders codes
 * with the reference table sorter over rows written to REF_TABLE_VALUE.
 */
package com.ralnoro.solutions.casemgmt.cpb.component;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ralnoro.solutions.casemgmt.cpb.runtime.CaseUIDefinitionType;
import com.ralnoro.solutions.casemgmt.cpb.runtime.PartyUIDefinitionType;
import com.ralnoro.solutions.casemgmt.cpb.web.datagrid.sorter.ReferenceTableDataGridColumnSorter;
import com.ralnoro.solutions.casemgmt.domain.Incident;
import com.ralnoro.solutions.casemgmt.service.ServiceLocator;
import com.ralnoro.solutions.cpb.runtime.FieldParametersImpl;
import com.ralnoro.solutions.cpb.web.runtime.WebUIContext;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

/**
 * The grid components that only the licence lets into the registry (so no shipped screen of the
 * started program draws them), drawing the rows of the data made here by a call to the component,
 * behind the licence check; and the reference table sorter.
 */
public class GridComponentsTest extends ScreenTestBase {

	@Test
	public void caseGridsShowTheCasePartiesWithTheirRelationshipsAndTheCaseIncidents() throws Exception {
		long ann = insert("PARTY", "party_id, party_full_nm", user + "-ann", "Ann Smith");
		long bob = insert("PARTY", "party_id, party_full_nm", user + "-bob", "Bob Jones");
		long caseKey = insert("CASE", "case_id", user + "-1");
		// The second case shares bob with the first, which is what puts it in the linked-cases
		// grid while the first case itself stays out.
		long otherCase = insert("CASE", "case_id", user + "-2");
		// Ann holds two relationships to the first case (WITN and VICT) and bob holds one (SUBJ);
		// bob's SUBJ row on the other case must not add a row to the parties grid.
		jdbc.update("insert into casemgmt.CASE_X_PARTY values (?, ?, 'WITN', null), (?, ?, 'SUBJ', 'Main'), (?, ?, 'VICT', null), (?, ?, 'SUBJ', null)",
				caseKey, ann, caseKey, bob, caseKey, ann, otherCase, bob);
		insert("INCIDENT", "incident_id, case_rk", user + "-in", caseKey);
		// An incident with no case key, to prove that the incidents grid keeps to incidents of the
		// context's case.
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
		// The grid definition sets only relationshipTypeTable, so the incident type table read
		// from the grid's state is one the component supplies on its own.
		assertEquals("RT_INCIDENT_TYPE", AbstractEntityRelationshipGridComponent.getState(context, "PARTIES").getReferenceTable("incidentTypeTable"));
		String incidents = render(new CaseIncidentsGridComponent(), context, "INCIDENTS");
		assertTrue(incidents, incidents.contains("<td>" + user + "-in</td>"));
		assertFalse(incidents, incidents.contains(user + "-out"));
		String linked = render(new LinkedCasesGridComponent(), context, "LINKED");
		assertTrue(linked, linked.contains("<td>" + user + "-2</td>"));
		// The first case is the one the screen is about, so it is left out of its own linked
		// cases.
		assertFalse(linked, linked.contains("<td>" + user + "-1</td>"));
	}

	@Test
	public void incidentAddedToANewCaseIsShownOnceBesidesItsIncidents() throws Exception {
		long caseKey = insert("CASE", "case_id", user + "-1");
		insert("INCIDENT", "incident_id, case_rk", user + "-in", caseKey);
		long added = insert("INCIDENT", "incident_id", user + "-added");
		WebUIContext context = createContext("<datagrid name='INCIDENTS' component='CaseIncidentsGrid'><column name='INCIDENT.INCIDENT_ID'/></datagrid>",
				new CaseUIDefinitionType(), "CASE", "CASE.CASE_RK", caseKey);
		// Gets the store of the incidents grid on screen main, so records added to it are drawn by
		// the later render.
		CaseIncidentsGridDataStore store = CaseIncidentsGridDataStore.getOrCreate(context, context.getUIDefinition().getScreenByID("main"), true);
		List<Incident> incident = Collections.singletonList(ServiceLocator.getIncidentService().getIncident(added, true));
		store.addRecordsForIncidents(incident, context);
		// Adding the same incident twice must still give it a single row.
		store.addRecordsForIncidents(incident, context);

		String incidents = render(new CaseIncidentsGridComponent(), context, "INCIDENTS");
		// Splitting on the row start with limit -1 gives one more piece than there are rows: the
		// case's incident plus the added one make three pieces, so the count is 2.
		assertEquals(incidents, 2, incidents.split("<tr><td>", -1).length - 1);
		assertTrue(incidents, incidents.contains("<td>" + user + "-added</td>"));
	}

	@Test
	public void partyGridsShowPartiesOfTheSameNameAndThoseSharingACase() throws Exception {
		long ann = insert("PARTY", "party_id, party_full_nm", user + "-ann", "Ann Smith");
		// A second party with the same full name, which the identical-parties grid must list; ann,
		// the party in context, is not listed.
		insert("PARTY", "party_id, party_full_nm", user + "-ann2", "Ann Smith");
		long bob = insert("PARTY", "party_id, party_full_nm", user + "-bob", "Bob Jones");
		long caseKey = insert("CASE", "case_id", user + "-1");
		// bob shares the case with ann, which makes him a linked party.
		jdbc.update("insert into casemgmt.CASE_X_PARTY values (?, ?, 'SUBJ', null), (?, ?, 'WITN', null)", caseKey, ann, caseKey, bob);
		WebUIContext context = createContext("<datagrid name='SAME' component='IdenticalPartiesGrid'><column name='PARTY.PARTY_ID'/></datagrid>"
				+ "<datagrid name='LINKED' component='LinkedPartiesGrid'><column name='PARTY.PARTY_ID'/><column name='TEMP.PARTY.RELATIONSHIP'/>"
				+ "<param name='relationshipTypeTable' value=\"'RT_PARTY_RELATIONSHIP'\"/></datagrid>",
				new PartyUIDefinitionType(), "PARTY", "PARTY.PARTY_RK", ann);

		String same = render(new IdenticalPartiesGridComponent(), context, "SAME");
		assertTrue(same, same.contains("<tr><td>" + user + "-ann2</td></tr>\n</table>"));
		String linked = render(new LinkedPartiesGridComponent(), context, "LINKED");
		// The relationship column has no renderer here, so the raw code WITN shows; the check uses
		// endsWith because the SAME grid's output comes first in the shared response.
		assertTrue(linked, linked.endsWith("<tr><td>" + user + "-bob</td><td>WITN</td></tr>\n</table>\n"));
	}

	@Test
	public void referenceTableSorterOrdersCodesByTheirNames() {
		// A is named Zebra and B is named Apple, so ordering by name reverses the code order.
		jdbc.update("insert into casemgmt.REF_TABLE_VALUE (ref_table_nm, value_cd, value_desc, display_order_no) values "
				+ "('X_RT_TEST', 'A', 'Zebra', 1), ('X_RT_TEST', 'B', 'Apple', 2)");
		FieldParametersImpl params = new FieldParametersImpl();
		params.setValue("referenceTable", "X_RT_TEST");
		List<Object> codes = Arrays.<Object>asList("A", null, "UNKNOWN", "B");
		Collections.sort(codes, new ReferenceTableDataGridColumnSorter(params));
		// null sorts first, then B (Apple), then UNKNOWN, which has no row and falls where its own
		// text sorts between Apple and Zebra, then A (Zebra).
		assertEquals(Arrays.<Object>asList(null, "B", "UNKNOWN", "A"), codes);
	}
}
