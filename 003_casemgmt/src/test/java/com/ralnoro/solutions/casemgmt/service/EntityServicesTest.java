/*
 * Checks what the case, incident and party services read back from rows stored straight into the
 * database. The first test stores a case with a user-defined field and a lock, then reads it as
 * the test's group and as another group. The second test fetches incidents by a list of keys, and
 * the third links one party to a case and an incident. Rows come from the insert and lock helpers
 * of the base class, and the services come from ServiceLocator.
 */
package com.ralnoro.solutions.casemgmt.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ralnoro.solutions.casemgmt.dao.DataLayerTestBase;
import com.ralnoro.solutions.casemgmt.domain.Case;
import com.ralnoro.solutions.casemgmt.domain.EntityRelationship;
import com.ralnoro.solutions.casemgmt.domain.FieldDefinition;
import com.ralnoro.solutions.casemgmt.domain.FieldType;
import com.ralnoro.solutions.casemgmt.domain.Incident;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
 * The entity services of the web application's Spring context on rows each test stores.
 */
public class EntityServicesTest extends DataLayerTestBase {

	@Test
	public void anEntityIsReadWithItsColumnsLockUserAndUserDefinedFieldsForItsGroupsOnly() {
		// "on conflict do nothing" lets a rerun insert the same field definition without a
		// duplicate-key failure.
		jdbc.update("insert into casemgmt.UDF_DEF values ('CASE', 'CASE', 'X_TEST_NOTE', 'VARCHAR', 50) on conflict do nothing");
		long key = insert("CASE", "case_id, case_desc, investigator_user_id", user + "-1", "Skimming ring", "inv1");
		// The value row copies case_rk and valid_from_dttm of the case just stored from CASE_LIVE,
		// so the value belongs to that version of the case.
		jdbc.update("insert into casemgmt.CASE_UDF_CHAR_VALUE select case_rk, valid_from_dttm, 'CASE', 'X_TEST_NOTE', 1, "
				+ "'see file' from casemgmt.CASE_LIVE where case_rk = ?", key);
		lock("CASE", key, "inv1");
		CaseService service = ServiceLocator.getCaseService();

		// Passing true limits the read to the signed-in user's groups. The user-defined value is
		// then found under its table-dot-column name.
		Case found = service.getCase(key, true);
		assertEquals(Long.valueOf(key), found.getKey());
		assertEquals(user + "-1", found.getId());
		assertEquals("Skimming ring", found.getDescription());
		assertEquals("inv1", found.getInvestigatorUserId());
		assertEquals("inv1", found.getLockUserId());
		assertEquals("see file", found.getField("CASE.X_TEST_NOTE"));
		assertEquals(FieldType.VARCHAR, service.getUserDefinedFieldDefinitionMap()
				.get(new FieldDefinition("CASE.X_TEST_NOTE")).getFieldType());
		// Static columns such as OPEN_DTTM are described by a separate map from the user-defined
		// ones.
		assertEquals(FieldType.TIMESTAMP, service.getStaticFieldDefinitionMap().get(new FieldDefinition("CASE.OPEN_DTTM"))
				.getFieldType());
		assertTrue("derived fields are CASE_VIEW's", ServiceLocator.getSearchService().getDerivedFieldDefinitions()
				.contains(new FieldDefinition("CASE.INCIDENT_CNT")));

		signInAs(user, "another group");
		// The case belongs to the test's group, so a read limited by groups returns null. A read
		// with false ignores groups and still finds it.
		assertNull(service.getCase(key, true));
		assertEquals(Long.valueOf(key), service.getCase(key, false).getKey());
	}

	@Test
	public void entitiesComeInTheOrderOfTheirKeysWithTheirGroups() {
		long first = insert("INCIDENT", "incident_id", user + "-1");
		long second = insert("INCIDENT", "incident_id", user + "-2");
		IncidentService service = ServiceLocator.getIncidentService();

		List<Long> keys = new ArrayList<Long>();
		// Key 0 matches no row and is dropped. The others keep the order they were passed in, so
		// (second, 0, first) yields (second, first).
		for (Incident incident : service.getEntities(Arrays.asList(second, 0L, first), true)) {
			keys.add(incident.getKey());
		}
		assertEquals(Arrays.asList(second, first), keys);
		// Only the test's group is expected on the incident, as the insert helper stored it.
		assertEquals(Arrays.asList(group), service.getUserGroups(first));
	}

	@Test
	public void partiesAreRelatedToCasesAndIncidents() {
		long party = insert("PARTY", "party_id", user + "-1");
		long caseKey = insert("CASE", "case_id", user + "-1");
		long incident = insert("INCIDENT", "incident_id", user + "-1");
		// The columns are case key, party key, relationship type code and description. The
		// incident link below leaves the description null.
		jdbc.update("insert into casemgmt.CASE_X_PARTY values (?, ?, 'SUSPECT', 'Main suspect')", caseKey, party);
		jdbc.update("insert into casemgmt.INCIDENT_X_PARTY values (?, ?, 'VICTIM', null)", incident, party);

		EntityRelationship toCase = ServiceLocator.getPartyService().getCasePartyRelationships(party).get(0);
		assertEquals(Long.valueOf(caseKey), toCase.getEntityKey());
		assertEquals("Main suspect", toCase.getRelationshipDescription());
		assertEquals(Long.valueOf(incident), ServiceLocator.getPartyService().getIncidentPartyRelationships(party).get(0)
				.getEntityKey());
		// The same link seen from the incident names the party as the related entity, so each side
		// reports the other.
		EntityRelationship toParty = ServiceLocator.getIncidentService().getIncidentPartyRelationships(incident).get(0);
		assertEquals(Long.valueOf(party), toParty.getEntityKey());
		assertEquals("VICTIM", toParty.getRelationshipTypeCode());
	}
}
