/*
 * Draws two grid components over rows saved through JDBC, in a context built by createContext, and
 * checks both the HTML and the grid states they leave in the context. The party-cases grid gives
 * one row per case, with all of the party's relationship names joined. The enhanced party
 * relationship grid writes script that adds an All tab and one tab per relationship type, each
 * backed by its own DataGridState.
 */
package com.ralnoro.solutions.casemgmt.cpb.component;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ralnoro.solutions.casemgmt.cpb.runtime.CaseUIDefinitionType;
import com.ralnoro.solutions.casemgmt.cpb.runtime.PartyUIDefinitionType;
import com.ralnoro.solutions.casemgmt.cpb.util.UIContextUtil;
import com.ralnoro.solutions.casemgmt.domain.EntityType;
import com.ralnoro.solutions.casemgmt.service.ServiceLocator;
import com.ralnoro.solutions.cpb.web.datagrid.DataGridState;
import com.ralnoro.solutions.cpb.web.runtime.WebUIContext;


import org.junit.Test;

/**
 * The grid components that use the web layer (WebUtil, PopupMenuCellRenderer, UIContextUtil, the
 * enhanced party relationship action) and that only the licence registers: a party's cases and the
 * enhanced party relationship grid with its tabs.
 */
public class WebLayerGridComponentsTest extends ScreenTestBase {

	@Test
	public void partyGridShowsTheCasesOfThePartyWithItsRelationships() throws Exception {
		long party = insert("PARTY", "party_id", user + "-p");
		long first = insert("CASE", "case_id", user + "-1");
		long second = insert("CASE", "case_id", user + "-2");
		insert("CASE", "case_id", user + "-3");
		// The party is subject and witness on the first case and victim on the second; the third
		// case has no link and must not be shown.
		jdbc.update("insert into casemgmt.CASE_X_PARTY values (?, ?, 'SUBJ', null), (?, ?, 'WITN', null), (?, ?, 'VICT', null)",
				first, party, first, party, second, party);
		WebUIContext context = createContext("<datagrid name='CASES' component='PartyEntitiesGrid'><column name='CASE.CASE_ID'/>"
				+ "<column name='TEMP.PARTY.RELATIONSHIPS' renderer='sas_refTableRenderer' renderer-args='RT_PARTY_RELATIONSHIP'/>"
				+ "<param name='tableName' value=\"'CASE'\"/></datagrid>", new PartyUIDefinitionType(), "PARTY", "PARTY.PARTY_RK", party);

		String cases = render(new PartyEntitiesGridComponent(), context, "CASES");
		// Both relationships on the first case share one row, with their codes turned into names
		// by the reference table renderer and joined with a comma.
		assertTrue(cases, cases.contains("<td>" + user + "-1</td><td>Subject, Witness</td>"));
		assertTrue(cases, cases.contains("<td>" + user + "-2</td><td>Victim</td>"));
		assertFalse(cases, cases.contains(user + "-3"));
	}

	@Test
	public void enhancedPartyRelationshipGridHasATabOfAllRelationshipsAndOneForEachType() throws Exception {
		long ann = insert("PARTY", "party_id", user + "-ann");
		long bob = insert("PARTY", "party_id", user + "-bob");
		long caseKey = insert("CASE", "case_id", user + "-1");
		// ann is SUBJ and VICT on the case and bob is SUBJ, so the All tab holds three rows and
		// the SUBJ tab holds two.
		jdbc.update("insert into casemgmt.CASE_X_PARTY values (?, ?, 'SUBJ', null), (?, ?, 'VICT', null), (?, ?, 'SUBJ', null)",
				caseKey, ann, caseKey, ann, caseKey, bob);
		WebUIContext context = createContext("<datagrid name='EPRG' component='EnhancedPartyRelationshipGrid'><column name='PARTY.PARTY_ID'/>"
				+ "<param name='relationshipTypeTable' value=\"'RT_PARTY_RELATIONSHIP'\"/><param name='dialogScreenId' value=\"'relDetails'\"/>"
				+ "<param name='tableName' value=\"'X_REL'\"/><param name='partyKeyField' value=\"'X_PARTY_RK'\"/></datagrid>",
				new CaseUIDefinitionType(), "CASE", "CASE.CASE_RK", caseKey);
		// Loads the saved case and its entity type into the context through UIContextUtil before
		// the grid is drawn.
		UIContextUtil.populateUIContext(context, ServiceLocator.getCaseService().getCase(caseKey, true));
		UIContextUtil.populatePrimaryEntityName(context, EntityType.CASE);

		String grid = render(new EnhancedPartyRelationshipGridComponent(), context, "EPRG");
		assertTrue(grid, grid.contains("multiGrid.addGrid('All', child);"));
		// The tabs of the types must come with Subject before Victim.
		assertTrue(grid, grid.indexOf("multiGrid.addGrid('Subject', child);") < grid.indexOf("multiGrid.addGrid('Victim', child);"));
		// Each tab's state is kept in the context under the grid name plus a suffix:
		// _all_records_grid for All, and the type code for each type.
		assertEquals(3, DataGridState.getFromContext("EPRG_all_records_grid", context).getGrid().getData(context).size());
		assertEquals(2, DataGridState.getFromContext("EPRG_SUBJ", context).getGrid().getData(context).size());
		// A WITN tab state exists and holds no rows, although no party on the case has that
		// relationship.
		assertEquals(0, DataGridState.getFromContext("EPRG_WITN", context).getGrid().getData(context).size());
	}
}
