/*
 * Checks the functions that follow links between entities: the parties of cases and incidents,
 * their relationship codes, the incidents of a case, the reports of an EFILE or of an incident,
 * and the attachments of an entity. Links go straight into the _X_PARTY tables through relate.
 * Attachments go into the in-memory attachment service that Spring injects. Entity lists are
 * compared by key using the keys helper of the entity field tests.
 */
package com.ralnoro.solutions.casemgmt.cpb.function;

import static com.ralnoro.solutions.casemgmt.cpb.function.EntityFieldFunctionsTest.keys;
import static org.junit.Assert.assertEquals;

import com.ralnoro.solutions.casemgmt.domain.AppObjectTypes;
import com.ralnoro.svcs.attachments.client.Attachment;
import com.ralnoro.svcs.attachments.client.MemoryAttachmentService;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Relationships and related data.
 */
public class RelationshipFunctionsTest extends EntityFunctionTestBase {

	@Autowired
	private MemoryAttachmentService attachmentService;

	private void relate(String type, long key, long party, String code) {
		// Columns are the entity key, the party key, the code, and the code in lower case as its
		// description, which the relationship row test reads back.
		jdbc.update("insert into casemgmt." + type + "_X_PARTY values (?, ?, ?, ?)", key, party, code, code.toLowerCase());
	}

	@Test
	public void getCasePartiesGivesEachVisiblePartyOnce() throws Exception {
		long caseKey = insert("CASE", "case_id", user + "-1");
		long p1 = insert("PARTY", "party_id", user + "-1");
		long p2 = insert("PARTY", "party_id", user + "-2");
		// This party is written straight into PARTY_LIVE rather than through insert, and the
		// result is expected to leave it out.
		long hidden = jdbc.queryForObject("select nextval('casemgmt.party_rk_seq')", Long.class);
		jdbc.update("insert into casemgmt.PARTY_LIVE (party_rk, party_id) values (?, ?)", hidden, user + "-3");
		relate("CASE", caseKey, p2, "SUSPECT");
		// p2 has two codes on the case but must appear only once.
		relate("CASE", caseKey, p2, "VICTIM");
		relate("CASE", caseKey, p1, "WITNESS");
		relate("CASE", caseKey, hidden, "SUSPECT");

		// Expects p1 before p2 even though p2 was related first.
		assertEquals(Arrays.asList(p1, p2), keys((List<?>) evaluate("GetCaseParties(" + caseKey + ")")));
	}

	@Test
	public void getCasePartiesMultipleJoinsThePartiesOfTheCases() throws Exception {
		long c1 = insert("CASE", "case_id", user + "-1");
		long c2 = insert("CASE", "case_id", user + "-2");
		long p1 = insert("PARTY", "party_id", user + "-1");
		long p2 = insert("PARTY", "party_id", user + "-2");
		relate("CASE", c1, p2, "SUSPECT");
		relate("CASE", c2, p2, "SUSPECT");
		relate("CASE", c2, p1, "VICTIM");
		context.setValue("TEMP.CASE_KEYS", Arrays.asList(c1, c2));

		// p2 is linked to both cases but appears once, ahead of p1.
		assertEquals(Arrays.asList(p2, p1), keys((List<?>) evaluate("GetCasePartiesMultiple(TEMP.CASE_KEYS)")));
	}

	@Test
	@SuppressWarnings("unchecked")
	public void getCaseSubjectRelationshipsGivesARowPerRelationship() throws Exception {
		long caseKey = insert("CASE", "case_id", user + "-1");
		long party = insert("PARTY", "party_id", user + "-1");
		relate("CASE", caseKey, party, "SUSPECT");
		// Two codes for the same party give two rows.
		relate("CASE", caseKey, party, "ACCOUNT_HOLDER");

		List<Map<String, Object>> rows = (List<Map<String, Object>>) evaluate("GetCaseSubjectRelationships(" + caseKey + ")");
		assertEquals(2, rows.size());
		// The second row carries SUSPECT even though ACCOUNT_HOLDER was stored last, so the
		// expected order is not insertion order.
		assertEquals(party, rows.get(1).get("PARTY.PARTY_RK"));
		assertEquals("SUSPECT", rows.get(1).get("TEMP.PARTY.RELATIONSHIP"));
		// The description is the lower-case text that relate stored beside the code.
		assertEquals("suspect", rows.get(1).get("TEMP.PARTY.RELATIONSHIP.DESCRIPTION"));
	}

	@Test
	public void getRelationshipsToPartyGivesTheCodesOfThatIncidentOnly() throws Exception {
		long i1 = insert("INCIDENT", "incident_id", user + "-1");
		long i2 = insert("INCIDENT", "incident_id", user + "-2");
		long party = insert("PARTY", "party_id", user + "-1");
		relate("INCIDENT", i1, party, "VICTIM");
		relate("INCIDENT", i1, party, "WITNESS");
		// The party's SUSPECT link to i2 must not appear in the list for i1.
		relate("INCIDENT", i2, party, "SUSPECT");

		assertEquals(Arrays.asList("VICTIM", "WITNESS"), evaluate("GetRelationshipsToParty('INCIDENT', " + i1 + ", " + party + ")"));
	}

	@Test
	public void setRelationshipsToPartyReplacesTheStoredCodes() throws Exception {
		long caseKey = insert("CASE", "case_id", user + "-1");
		long party = insert("PARTY", "party_id", user + "-1");
		relate("CASE", caseKey, party, "WITNESS");
		context.setValue("TEMP.CODES", Arrays.asList("SUSPECT", "ACCOUNT_HOLDER"));

		// The old WITNESS link is expected to be gone, leaving only the two new codes.
		evaluate("SetRelationshipsToParty('CASE', " + caseKey + ", " + party + ", TEMP.CODES)");
		// Sorted in the query so the check does not depend on the order the codes were stored in.
		assertEquals(Arrays.asList("ACCOUNT_HOLDER", "SUSPECT"), jdbc.queryForList("select rel_type_cd from casemgmt.CASE_X_PARTY "
				+ "where case_rk = ? and party_rk = ? order by rel_type_cd", String.class, caseKey, party));
	}

	@Test
	public void getReportParentSubjectsGivesThePartiesOfTheReportsIncident() throws Exception {
		long incident = insert("INCIDENT", "incident_id", user + "-1");
		long party = insert("PARTY", "party_id", user + "-1");
		relate("INCIDENT", incident, party, "SUSPECT");
		// The report points to its incident through parent_object_nm and parent_object_rk; the
		// parties come from that incident.
		long report = insert("RR", "rr_id, parent_object_nm, parent_object_rk", user + "-1", "INCIDENT", incident);

		assertEquals(Arrays.asList(party), keys((List<?>) evaluate("GetReportParentSubjects(" + report + ")")));
	}

	@Test
	public void getIncidentKeysForCaseFindsTheIncidentsOfThatCase() throws Exception {
		long caseKey = insert("CASE", "case_id", user + "-1");
		long other = insert("CASE", "case_id", user + "-2");
		long i1 = insert("INCIDENT", "incident_id, case_rk", user + "-1", caseKey);
		long i2 = insert("INCIDENT", "incident_id, case_rk", user + "-2", caseKey);
		// An incident of another case, which must not be counted.
		insert("INCIDENT", "incident_id, case_rk", user + "-3", other);

		assertEquals(Arrays.asList(i1, i2), evaluate("GetIncidentKeysForCase(" + caseKey + ")"));
	}

	@Test
	public void getIncidentIdsForCaseNamesTheIncidentsOfThatCase() throws Exception {
		long caseKey = insert("CASE", "case_id", user + "-1");
		insert("INCIDENT", "incident_id, case_rk", user + "-1", caseKey);
		// This incident has no case and is left out.
		insert("INCIDENT", "incident_id", user + "-2");

		assertEquals(Arrays.asList(user + "-1"), evaluate("GetIncidentIdsForCase(" + caseKey + ")"));
	}

	@Test
	public void getUnassignedIncidentsGivesTheVisibleIncidentsWithoutACase() throws Exception {
		long caseKey = insert("CASE", "case_id", user + "-1");
		insert("INCIDENT", "incident_id, case_rk", user + "-1", caseKey);
		// Only i2 and i3 have no case; the first incident belongs to caseKey.
		long i2 = insert("INCIDENT", "incident_id", user + "-2");
		long i3 = insert("INCIDENT", "incident_id", user + "-3");

		assertEquals(Arrays.asList(i2, i3), keys((List<?>) evaluate("GetUnassignedIncidents()")));
	}

	@Test
	public void getEFileReportsGivesTheReportsOfTheEFile() throws Exception {
		long efile = insert("EFILE", "efile_id", user + "-1");
		long report = insert("RR", "rr_id, efile_rk", user + "-1", efile);
		// A report with no EFILE, which is left out.
		insert("RR", "rr_id", user + "-2");

		assertEquals(Arrays.asList(report), keys((List<?>) evaluate("GetEFileReports(" + efile + ")")));
	}

	@Test
	public void getAttachmentsGivesTheFilesOfTheEntity() throws Exception {
		long caseKey = insert("CASE", "case_id", user + "-1");
		attach(AppObjectTypes.CASE_OBJECT_TYPE_ID.getObjectTypeID(), caseKey, "statement.pdf");
		// Same key but the INCIDENT type id, so this file must not be listed for the CASE.
		attach(AppObjectTypes.INCIDENT_OBJECT_TYPE_ID.getObjectTypeID(), caseKey, "alert.txt");

		List<?> attachments = (List<?>) evaluate("GetAttachments('CASE', " + caseKey + ")");
		assertEquals(1, attachments.size());
		assertEquals("statement.pdf", ((Attachment) attachments.get(0)).getName());
	}

	@Test
	public void isDocumentAttachedLooksForTheNameIgnoringCase() throws Exception {
		long party = insert("PARTY", "party_id", user + "-1");
		attach(AppObjectTypes.PARTY_OBJECT_TYPE_ID.getObjectTypeID(), party, "Passport.pdf");

		// Names are compared ignoring case, so passport.PDF matches Passport.pdf.
		assertEquals(Boolean.TRUE, evaluate("IsDocumentAttached('PARTY', " + party + ", 'passport.PDF')"));
		assertEquals(Boolean.FALSE, evaluate("IsDocumentAttached('PARTY', " + party + ", 'licence.pdf')"));
	}

	private void attach(long objectType, long key, String name) {
		Attachment attachment = new Attachment();
		attachment.setName(name);
		// The service is given the object type id and the key as text.
		attachmentService.store(objectType, Long.toString(key), attachment);
	}
}
