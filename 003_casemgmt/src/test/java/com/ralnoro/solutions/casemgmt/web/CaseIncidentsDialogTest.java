package com.ralnoro.solutions.casemgmt.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ralnoro.siw.wkb.servlet.rest.ProgramServer;
import com.ralnoro.solutions.casemgmt.cpb.component.CaseIncidentsGridComponent;
import com.ralnoro.solutions.casemgmt.cpb.component.CasePartiesGridComponent;
import com.ralnoro.solutions.casemgmt.cpb.util.UIContextUtil;
import com.ralnoro.solutions.casemgmt.web.EntityPagesTest.Browser;
import com.ralnoro.solutions.cpb.runtime.component.ScreenComponentRegistry;

import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.sql.DataSource;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.junit.AfterClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.junit4.SpringJUnit4ClassRunner;

/**
 * The case-incidents dialog (CaseIncidents.do) opened from a case page in the started program: it
 * finds the unassigned incidents and adds one, with its parties, to the case page, whose save gives it, with its
 * financial items, the case. Without the licence (the stand-in refuses), the case page draws no
 * incidents grid and offers no dialog.
 */
@RunWith(SpringJUnit4ClassRunner.class)
@ContextConfiguration(locations = "classpath*:spring/*-context.xml")
public class CaseIncidentsDialogTest {

	private static ApplicationContext testContext;

	@Autowired
	private ApplicationContext context;

	@AfterClass
	public static void restoreServiceLocators() {
		ProgramServer.restoreServiceLocators(testContext);
		UIContextUtil.resetUIDefinitionTypes(); // the start's components again, without the incidents grid
	}

	@Test
	public void unassignedIncidentIsFoundAndAddedToTheCaseWithItsFinancialItems() throws Exception {
		testContext = context;
		// Starting the program lets the web application set its own service locators. The
		// @AfterClass method points them back at testContext, so testContext must be set first.
		ProgramServer.start();
		// the incidents grid, whose drawing the dialog reads, is there with a case-management licence only
		ScreenComponentRegistry.register(new CaseIncidentsGridComponent());
		ScreenComponentRegistry.register(new CasePartiesGridComponent());
		JdbcTemplate db = new JdbcTemplate((DataSource) ProgramServer.bean("dataSource"));
		Browser user = new Browser("caseuser");
		long incident = user.create("/Incident.do", new String[] { "INCIDENT.INCIDENT_TYPE_CD", "ALERT" },
				new String[] { "INCIDENT.INCIDENT_DESC", "to add" });
		// The financial item is inserted directly against the incident; the case save must then
		// carry it to the case too.
		long item = db.queryForObject("select nextval('casemgmt.financial_item_rk_seq')", Long.class);
		db.update("insert into casemgmt.FINANCIAL_ITEM_LIVE (financial_item_rk, incident_rk, transaction_amt) values (?, ?, 25)",
				item, incident);
		// party_id is built from the same sequence value, so it reads "P-" followed by party_rk.
		// The page check looks for that text.
		long party = db.queryForObject("insert into casemgmt.PARTY_LIVE (party_rk, party_id, party_full_nm) values "
				+ "(nextval('casemgmt.party_rk_seq'), 'P-' || currval('casemgmt.party_rk_seq'), 'Ann Smith') returning party_rk", Long.class);
		db.update("insert into casemgmt.INCIDENT_X_PARTY values (?, ?, 'SUBJ', null)", incident, party);
		long caseKey = user.create("/Case.do", new String[] { "CASE.CASE_TYPE_CD", "FRAUD" }, new String[] { "CASE.CASE_DESC", "with incidents" });

		String casePage = user.get("/Case.do?viewMode=EDITABLE&key=" + caseKey).page;
		// The dialog's query string comes from the case page's link. Its href is HTML-escaped, so
		// "&amp;" is unescaped before the URL is used.
		Matcher link = Pattern.compile("id=\"addIncidents\" href=\"[^\"]*/(CaseIncidents\\.do\\?[^\"]*)\"").matcher(user.page);
		assertTrue(user.page, link.find());
		String dialog = "/" + StringEscapeUtils.unescapeHtml(link.group(1));
		String search = dialog + "&command=search&TEMP.UNASSIGNED_INCIDENT_FLG=Y&INCIDENT.INCIDENT_ID=" + incident;
		String box = "name=\"incidentKey\" value=\"" + incident + "\"";
		assertTrue(user.get(search).page, user.page.contains(box));
		// The exclusion parameter removes the incident from the results even though it is still
		// unassigned.
		assertFalse(user.get(search + "&TEMP.EXCLUDE_EXISTING_RELATIONSHIP_IDS=" + incident).page.contains(box));

		HttpPost add = new HttpPost(ProgramServer.appUrl("/CaseIncidents.do"));
		// The CSRF token and uiContextId are read from the last page fetched, which is the
		// dialog's search result.
		add.setEntity(new UrlEncodedFormEntity(Arrays.asList(new BasicNameValuePair("_csrf", user.field("_csrf")),
				new BasicNameValuePair("command", "add"), new BasicNameValuePair("incidentKey", String.valueOf(incident)),
				new BasicNameValuePair("uiContextId", user.field("uiContextId")), new BasicNameValuePair("gridName", "INCIDENTS"))));
		user.send(add);
		assertEquals(user.page, "1 incident(s) added to the case.\n", user.messages());
		// Adding only puts the incident on the case page. The database keeps case_rk null until
		// the case itself is saved.
		assertEquals(null, db.queryForObject("select case_rk from casemgmt.INCIDENT_LIVE where incident_rk = ?", Long.class, incident));
		// the case page shows the incident and its party, also after a refused save
		user.page = casePage;
		// An empty description makes the save refused. The redrawn page must still list the added
		// incident and its party.
		user.submit("CASE.CASE_DESC", "");
		assertTrue(user.page, user.page.contains("<td>P-" + party + "</td><td>SUBJ</td>") && user.page.contains("<td>" + incident + "</td>"));
		// Back to the original case page so that this save posts its fields unchanged and is
		// accepted.
		user.page = casePage;
		user.submit();
		assertEquals(Long.valueOf(caseKey), db.queryForObject("select case_rk from casemgmt.INCIDENT_LIVE where incident_rk = ?", Long.class, incident));
		assertEquals(Long.valueOf(caseKey), db.queryForObject("select case_rk from casemgmt.FINANCIAL_ITEM_LIVE where financial_item_rk = ?", Long.class, item));
		// the dialog of the saved case's page finds it among the incidents, no longer among the unassigned ones
		link = link.pattern().matcher(user.page);
		assertTrue(user.page, link.find());
		search = "/" + StringEscapeUtils.unescapeHtml(link.group(1)) + "&command=search&INCIDENT.INCIDENT_ID=" + incident;
		assertTrue(user.get(search).page.contains(box));
		assertFalse(user.get(search + "&TEMP.UNASSIGNED_INCIDENT_FLG=Y").page.contains(box));
	}
}
