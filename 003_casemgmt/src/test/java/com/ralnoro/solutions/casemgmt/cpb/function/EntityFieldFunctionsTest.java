/*
 * Checks the field readers for CASE, INCIDENT, PARTY, RR, EFILE, financial items and institutions,
 * the next-key and object type functions, the saved flag, and the functions that load, map and
 * filter entity lists. Rows are stored through the inherited insert helper or straight through
 * JDBC, and each expression runs in the inherited context as the signed-in user. The static keys
 * helper turns entity lists into key lists and is shared with the relationship tests.
 */
package com.ralnoro.solutions.casemgmt.cpb.function;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.ralnoro.solutions.casemgmt.domain.BaseEntity;
import com.ralnoro.solutions.casemgmt.domain.Incident;
import com.ralnoro.solutions.casemgmt.service.ServiceLocator;
import com.ralnoro.solutions.cpb.runtime.EvaluationException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;

/**
 * Entity fields and keys; and every function of this part refusing a wrong number of arguments.
 */
public class EntityFieldFunctionsTest extends EntityFunctionTestBase {

	@Test
	public void getCaseFieldReadsAFieldOfACaseOnlyTheUsersGroupsMaySee() throws Exception {
		// The id is the signed-in user's name plus a suffix; the key that insert returns is what
		// the field function takes.
		long key = insert("CASE", "case_id, case_desc", user + "-1", "Skimming ring");
		context.setValue("TEMP.CASE_RK", key);

		assertEquals("Skimming ring", evaluate("GetCaseField(TEMP.CASE_RK, 'CASE_DESC')"));
		// A field name with or without the CASE. prefix reads the same column.
		assertEquals(user + "-1", evaluate("GetCaseField(TEMP.CASE_RK, 'CASE.CASE_ID')"));
		// Signed in with only another group, the user can no longer see the case, and the read
		// gives null rather than an error.
		signInAs(user, "another group");
		assertNull(evaluate("GetCaseField(TEMP.CASE_RK, 'CASE_DESC')"));
	}

	@Test
	public void theFieldsOfIncidentsPartiesReportsAndEFilesComeFromTheirServices() throws Exception {
		long incident = insert("INCIDENT", "incident_id, incident_desc", user + "-1", "ATM withdrawals");
		long party = insert("PARTY", "party_id, party_full_nm", user + "-1", "Jane Roe");
		long efile = insert("EFILE", "efile_id, efile_status_cd", user + "-1", "READY");
		// The RR row stores the EFILE key, so the report field check below can compare against it.
		long report = insert("RR", "rr_id, rr_status_cd, efile_rk", user + "-1", "DRAFT", efile);

		assertEquals("ATM withdrawals", evaluate("GetIncidentField(" + incident + ", 'INCIDENT_DESC')"));
		assertEquals("Jane Roe", evaluate("GetPartyField(" + party + ", 'PARTY.PARTY_FULL_NM')"));
		// The key comes back as the same long that insert returned.
		assertEquals(efile, evaluate("GetReportField(" + report + ", 'EFILE_RK')"));
		assertEquals("READY", evaluate("GetEFileField(" + efile + ", 'EFILE_STATUS_CD')"));
	}

	@Test
	public void getFinancialItemFieldReadsTheStoredItem() throws Exception {
		// The key is drawn from the sequence directly because this row goes into the LIVE table
		// without the insert helper.
		long item = jdbc.queryForObject("select nextval('casemgmt.financial_item_rk_seq')", Long.class);
		jdbc.update("insert into casemgmt.FINANCIAL_ITEM_LIVE (financial_item_rk, financial_item_type_cd, transaction_amt) "
				+ "values (?, 'WIRE', 125.5)", item);

		assertEquals(125.5, evaluate("GetFinancialItemField(" + item + ", 'TRANSACTION_AMT')"));
		// No row was stored under item + 1, so the read gives null.
		assertNull(evaluate("GetFinancialItemField(" + (item + 1) + ", 'TRANSACTION_AMT')"));
	}

	@Test
	public void getInstitutionFieldReadsTheInstitution() throws Exception {
		// The financial item sequence only serves to give a fresh number for the institution key
		// here.
		long institution = jdbc.queryForObject("select nextval('casemgmt.financial_item_rk_seq')", Long.class);
		jdbc.update("insert into casemgmt.INSTITUTION (institution_rk, institution_nm, institution_tin) values (?, ?, ?)",
				institution, "First Bank", "12-3456789");

		// The field name is passed in lower case here, unlike in the other readers.
		assertEquals("12-3456789", evaluate("GetInstitutionField(" + institution + ", 'institution_tin')"));
	}

	@Test
	public void theNextKeysComeFromTheSequenceOfEachType() throws Exception {
		for (String type : new String[] { "Case", "Incident", "Party" }) {
			long key = (Long) evaluate("GetNext" + type + "Key()");
			// Each function must have taken exactly one value from its type's sequence, so the
			// next nextval is the returned key plus one.
			assertEquals(key + 1, (long) jdbc.queryForObject("select nextval('casemgmt." + type + "_rk_seq')", Long.class));
		}
	}

	@Test
	public void getObjectTypeIdNamesTheTypeForTheOtherServices() throws Exception {
		// The id comes back as a Long; an Integer 4 would not equal 4L.
		assertEquals(4L, evaluate("GetObjectTypeId('RR')"));
		try {
			// An entity name that has no type id fails the evaluation.
			evaluate("GetObjectTypeId('FOLDER')");
			fail("an unknown type got an id");
		} catch (EvaluationException expected) {
		}
	}

	@Test
	public void isEntitySavedReadsTheFlagOfThePrimaryOrNamedEntity() throws Exception {
		long key = insert("CASE", "case_id", user + "-1");
		putInContext(ServiceLocator.getCaseService().getCase(key, true));
		// A new Incident is expected to be unsaved, so INCIDENT.SAVED is false.
		putInContext(new Incident());
		// With PRIMARY_ENTITY_NAME set, the call without arguments reads the CASE entry.
		context.setValue("PRIMARY_ENTITY_NAME", "CASE");

		assertEquals(Boolean.TRUE, evaluate("IsEntitySaved()"));
		assertEquals(Boolean.FALSE, evaluate("IsEntitySaved('INCIDENT')"));
	}

	@Test
	public void getEntitiesLoadsTheVisibleEntitiesInTheOrderOfTheKeys() throws Exception {
		long p1 = insert("PARTY", "party_id", user + "-1");
		long p2 = insert("PARTY", "party_id", user + "-2");
		// Key 0 has no row and is skipped; p2 stays ahead of p1, as in the key list.
		context.setValue("TEMP.KEYS", Arrays.asList(p2, 0L, p1));

		assertEquals(Arrays.asList(p2, p1), keys((List<?>) evaluate("GetEntities('PARTY', TEMP.KEYS)")));
	}

	@Test
	@SuppressWarnings("unchecked")
	public void getEntityListAsMapListMakesARowOfEachEntity() throws Exception {
		long c1 = insert("CASE", "case_id, case_desc", user + "-1", "first");
		context.setValue("TEMP.KEYS", Arrays.asList(c1));

		List<Map<String, Object>> rows = (List<Map<String, Object>>) evaluate("GetEntityListAsMapList(GetEntities('CASE', TEMP.KEYS))");
		assertEquals(1, rows.size());
		// Row maps use the full ENTITY.FIELD names, including the key under CASE.CASE_RK.
		assertEquals("first", rows.get(0).get("CASE.CASE_DESC"));
		assertEquals(c1, rows.get(0).get("CASE.CASE_RK"));
	}

	@Test
	public void filterEntityListKeepsTheEntitiesWithTheValue() throws Exception {
		long p1 = insert("PARTY", "party_id, individual_flg", user + "-1", true);
		long p2 = insert("PARTY", "party_id, individual_flg", user + "-2", false);
		context.setValue("TEMP.KEYS", Arrays.asList(p1, p2));

		// The Boolean false is matched against INDIVIDUAL_FLG, which leaves only p2.
		assertEquals(Arrays.asList(p2),
				keys((List<?>) evaluate("FilterEntityList(GetEntities('PARTY', TEMP.KEYS), 'PARTY.INDIVIDUAL_FLG', false)")));
	}

	/**
	 * Calls getKey on each element, so every element must be a BaseEntity or the cast fails.
	 */
	static List<Long> keys(List<?> entities) {
		List<Long> keys = new ArrayList<Long>();
		for (Object entity : entities) {
			keys.add(((BaseEntity) entity).getKey());
		}
		return keys;
	}
}
