package com.ralnoro.solutions.casemgmt.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ralnoro.solutions.casemgmt.dao.DataLayerTestBase;
import com.ralnoro.solutions.casemgmt.domain.Case;
import com.ralnoro.solutions.casemgmt.domain.EFile;
import com.ralnoro.solutions.casemgmt.domain.EntityRelationship;
import com.ralnoro.solutions.casemgmt.domain.EventType;
import com.ralnoro.solutions.casemgmt.domain.FieldDefinition;
import com.ralnoro.solutions.casemgmt.domain.FieldType;
import com.ralnoro.solutions.casemgmt.domain.Incident;
import com.ralnoro.solutions.casemgmt.domain.Report;
import com.ralnoro.workflow.framework.client.DataObject;
import com.ralnoro.workflow.framework.client.Task;
import com.ralnoro.workflow.framework.client.WorkflowEngine;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * The entity services of the web application's Spring context on rows each test stores.
 */
public class EntityServicesTest extends DataLayerTestBase {

	@Autowired
	private WorkflowEngine workflowEngine;

	@Test
	public void anEntityIsReadWithItsColumnsLockUserAndUserDefinedFieldsForItsGroupsOnly() {
		jdbc.update("insert into casemgmt.UDF_DEF values ('CASE', 'CASE', 'X_TEST_NOTE', 'VARCHAR', 50) on conflict do nothing");
		long key = insert("CASE", "case_id, case_desc, investigator_user_id", user + "-1", "Skimming ring", "inv1");
		jdbc.update("insert into casemgmt.CASE_UDF_CHAR_VALUE select case_rk, valid_from_dttm, 'CASE', 'X_TEST_NOTE', 1, "
				+ "'see file' from casemgmt.CASE_LIVE where case_rk = ?", key);
		lock("CASE", key, "inv1");
		CaseService service = ServiceLocator.getCaseService();

		Case found = service.getCase(key, true);
		assertEquals(Long.valueOf(key), found.getKey());
		assertEquals(user + "-1", found.getId());
		assertEquals("Skimming ring", found.getDescription());
		assertEquals("inv1", found.getInvestigatorUserId());
		assertEquals("inv1", found.getLockUserId());
		assertEquals("see file", found.getField("CASE.X_TEST_NOTE"));
		assertEquals(FieldType.VARCHAR, service.getUserDefinedFieldDefinitionMap()
				.get(new FieldDefinition("CASE.X_TEST_NOTE")).getFieldType());
		assertEquals(FieldType.TIMESTAMP, service.getStaticFieldDefinitionMap().get(new FieldDefinition("CASE.OPEN_DTTM"))
				.getFieldType());
		assertTrue("derived fields are CASE_VIEW's", ServiceLocator.getSearchService().getDerivedFieldDefinitions()
				.contains(new FieldDefinition("CASE.INCIDENT_CNT")));

		signInAs(user, "another group");
		assertNull(service.getCase(key, true));
		assertEquals(Long.valueOf(key), service.getCase(key, false).getKey());
	}

	@Test
	public void entitiesComeInTheOrderOfTheirKeysAndChangesAreStored() {
		long first = insert("INCIDENT", "incident_id", user + "-1");
		long second = insert("INCIDENT", "incident_id", user + "-2");
		IncidentService service = ServiceLocator.getIncidentService();

		List<Long> keys = new ArrayList<Long>();
		for (Incident incident : service.getEntities(Arrays.asList(second, 0L, first), true)) {
			keys.add(incident.getKey());
		}
		assertEquals(Arrays.asList(second, first), keys);
		assertEquals(Arrays.asList(group), service.getUserGroups(first));

		service.setInvestigatorUserId(first, "inv2");
		assertEquals("inv2", service.getIncident(first, true).getInvestigatorUserId());
		long caseKey = insert("CASE", "case_id", user + "-9");
		ServiceLocator.getCaseService().setInvestigatorUserId(caseKey, "inv3");
		assertEquals("inv3", ServiceLocator.getCaseService().getCase(caseKey, true).getInvestigatorUserId());

		lock("INCIDENT", second, user);
		service.destroyIncident(service.getIncident(second, true));
		assertNull(service.getIncident(second, false));
		assertNull(ServiceLocator.getLockService().getCurrentLock(second, com.ralnoro.solutions.casemgmt.domain.EntityType.INCIDENT).getLockedByUserID());
		assertEquals(0, service.getUserGroups(second).size());
	}

	@Test
	public void reportsEFilesAndLinkKeysComeThroughTheirServices() {
		long form = jdbc.queryForObject("select nextval('casemgmt.form_config_rk_seq')", Long.class);
		jdbc.update("insert into casemgmt.FORM_CONFIG (form_config_rk, max_report_cnt) values (?, ?)", form, 7);
		long efile = insert("EFILE", "efile_id, form_config_rk", user + "-1", form);
		long report = insert("RR", "rr_id, efile_rk", user + "-1", efile);
		long other = insert("RR", "rr_id", user + "-2");

		EFile found = ServiceLocator.getEFileService().getEFile(efile, true);
		assertEquals(Long.valueOf(form), found.getFormConfigRk());
		assertEquals(7, ServiceLocator.getEFileService().getMaxReportCount(form));
		assertEquals(Long.MAX_VALUE, ServiceLocator.getEFileService().getMaxReportCount(form + 1));

		ReportService reports = ServiceLocator.getReportService();
		List<Report> efileReports = reports.getEFileReports(efile);
		assertEquals(1, efileReports.size());
		assertEquals(Long.valueOf(report), efileReports.get(0).getKey());
		reports.setOwnerUserId(other, "owner9");
		assertEquals("owner9", reports.getReport(other, true).getOwnerUserId());
		assertEquals(Long.valueOf(other), reports.getEntity(other, true).getKey());
		jdbc.update("update casemgmt.RR_LIVE set root_rr_rk = ? where rr_rk = ?", other, other);
		long correction = insert("RR", "rr_id, prev_rr_rk, root_rr_rk", user + "-3", other, other);
		assertEquals(Long.valueOf(correction), reports.getLastReportInCorrectionChain(Long.valueOf(other)).getKey());

		long link = ServiceLocator.getSurrogateKeyService().getNextLinkKey();
		assertEquals(link + 1, ServiceLocator.getSurrogateKeyService().getNextLinkKey());
	}

	@Test
	public void statusesFieldsAndTimesAreSetWithTheirEventsAndWorkflowOperands() {
		jdbc.update("insert into casemgmt.UDF_DEF values ('CASE', 'CASE', 'X_TEST_NOTE', 'VARCHAR', 50) on conflict do nothing");
		long key = insert("CASE", "case_id, case_status_cd", user + "-1", "OPEN");
		long report = insert("RR", "rr_id, rr_status_cd", user + "-1", "DRAFT");
		Task workflow = new Task("wf-" + key, "Review");
		workflow.addDataObject(new DataObject("CASE_DESC", DataObject.Type.TEXT, "old"));
		workflowEngine.startWorkflow("CASE:" + key, workflow);
		CaseService cases = ServiceLocator.getCaseService();

		assertTrue(cases.setCaseStatus(key, "CLOSED", true, EventType.NEW_STATUS, "Closed by review"));
		assertTrue(cases.setOpenTimestamp(key));
		assertTrue(cases.setReopenTimestamp(key));
		Map<String, Object> values = new HashMap<String, Object>();
		values.put("CASE.CASE_DESC", "Reviewed");
		values.put("CASE.X_TEST_NOTE", "note 1");
		cases.setFields(key, values, true);

		Case found = cases.getCase(key, true);
		assertEquals("CLOSED", found.getField("CASE.CASE_STATUS_CD"));
		assertTrue(found.getCloseTimestamp() != null && found.getField("CASE.OPEN_DTTM") != null
				&& found.getField("CASE.REOPEN_DTTM") != null);
		assertEquals("Reviewed", found.getDescription());
		assertEquals("note 1", found.getField("CASE.X_TEST_NOTE"));
		assertEquals("Reviewed", workflow.getDataObjects().get("CASE_DESC").getValue());
		assertEquals("Closed by review", jdbc.queryForObject("select event_desc from casemgmt.ECM_EVENT where entity_nm = 'CASE' "
				+ "and entity_rk = ? and event_type_cd = 'NEW_STATUS'", String.class, key));
		assertFalse(cases.setOpenTimestamp(-1L));

		assertTrue(ServiceLocator.getReportService().setReportStatus(report, "FILED", EventType.NEW_STATUS, "FILED"));
		ServiceLocator.getReportService().setFields(report, Collections.<String, Object>singletonMap("RR.RR_AGENCY_REF_ID", "A-9"));
		assertEquals("FILED", ServiceLocator.getReportService().getReport(report, true).getField("RR.RR_STATUS_CD"));
		assertEquals("A-9", jdbc.queryForObject("select rr_agency_ref_id from casemgmt.RR_LIVE where rr_rk = ?", String.class,
				report));
	}

	@Test
	public void partiesAreRelatedToCasesAndIncidents() {
		long party = insert("PARTY", "party_id", user + "-1");
		long caseKey = insert("CASE", "case_id", user + "-1");
		long incident = insert("INCIDENT", "incident_id", user + "-1");
		jdbc.update("insert into casemgmt.CASE_X_PARTY values (?, ?, 'SUSPECT', 'Main suspect')", caseKey, party);
		jdbc.update("insert into casemgmt.INCIDENT_X_PARTY values (?, ?, 'VICTIM', null)", incident, party);

		EntityRelationship toCase = ServiceLocator.getPartyService().getCasePartyRelationships(party).get(0);
		assertEquals(Long.valueOf(caseKey), toCase.getEntityKey());
		assertEquals("Main suspect", toCase.getRelationshipDescription());
		assertEquals(Long.valueOf(incident), ServiceLocator.getPartyService().getIncidentPartyRelationships(party).get(0)
				.getEntityKey());
		EntityRelationship toParty = ServiceLocator.getIncidentService().getIncidentPartyRelationships(incident).get(0);
		assertEquals(Long.valueOf(party), toParty.getEntityKey());
		assertEquals("VICTIM", toParty.getRelationshipTypeCode());
	}
}
