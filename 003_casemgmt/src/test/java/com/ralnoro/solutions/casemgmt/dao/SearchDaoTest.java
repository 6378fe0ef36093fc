/*
 * Checks SearchDao, which turns filters, sort columns and paging into ordered lists of entity keys
 * for cases, parties, incidents, reports and e-files. Rows come from the base class's insert, so
 * the group of the run can see them while rows of other runs stay hidden. The sort helper maps
 * ascending to direction 0 and descending to 1, filter names a field by its qualified name such as
 * "CASE.CASE_DESC", and keys builds the expected list. Since lists are compared with equals, each
 * assertion checks the order as well as the members.
 */
package com.ralnoro.solutions.casemgmt.dao;

import static org.junit.Assert.assertEquals;

import com.ralnoro.solutions.casemgmt.dao.util.DBField;
import com.ralnoro.solutions.casemgmt.domain.EntityType;
import com.ralnoro.solutions.casemgmt.domain.FieldDefinition;
import com.ralnoro.solutions.casemgmt.exception.InvalidSearchFilterException;
import com.ralnoro.solutions.casemgmt.search.BasicSearchFilter;
import com.ralnoro.solutions.casemgmt.search.CompositeSearchFilter;
import com.ralnoro.solutions.casemgmt.search.KeyListSearchFilter;
import com.ralnoro.solutions.casemgmt.search.SearchFilterType;
import com.ralnoro.solutions.casemgmt.search.SearchOperatorType;
import com.ralnoro.solutions.casemgmt.search.SimpleSearchFilter;
import com.ralnoro.solutions.cpb.web.datagrid.GridSortInfo;
import com.ralnoro.solutions.cpb.web.datagrid.GridSortInfoImpl;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;

public class SearchDaoTest extends DataLayerTestBase {

	@Autowired
	private SearchDao searchDao;

	/**
	 * Direction 0 sorts ascending and 1 descending.
	 */
	private static GridSortInfo sort(String column, boolean ascending) {
		return new GridSortInfoImpl(new String[] { column }, new int[] { ascending ? 0 : 1 });
	}

	private static BasicSearchFilter filter(String field, SearchFilterType type, Object... values) {
		return new BasicSearchFilter(new FieldDefinition(field), type, values);
	}

	/**
	 * Returns a modifiable ArrayList rather than the fixed-size view of Arrays.asList.
	 */
	private static List<SimpleSearchFilter> filters(SimpleSearchFilter... filters) {
		return new ArrayList<SimpleSearchFilter>(Arrays.asList(filters));
	}

	private static List<Long> keys(long... keys) {
		List<Long> list = new ArrayList<Long>();
		for (long key : keys) {
			list.add(key);
		}
		return list;
	}

	/**
	 * The select takes the case key and valid-from time from the live row, so the value matches
	 * that row, and nothing is added if the key has no live row.
	 */
	private void udf(long caseKey, String name, String value) {
		jdbc.update("insert into casemgmt.CASE_UDF_CHAR_VALUE select case_rk, valid_from_dttm, 'CASE', ?, 1, ? "
				+ "from casemgmt.CASE_LIVE where case_rk = ?", name, value, caseKey);
	}

	@Test
	public void casesAreFilteredOnWordsAndCodesSortedAndCounted() {
		long c1 = insert("CASE", "case_id, case_desc, case_status_cd", user + "-1", "Stolen card fraud", "OPEN");
		long c2 = insert("CASE", "case_id, case_desc, case_status_cd", user + "-2", "Card skimming", "CLOSED");
		long c3 = insert("CASE", "case_id, case_desc, case_status_cd", user + "-3", "Loan fraud", "OPEN");

		// "FRAUD" matches "fraud" in c1 and c3, so word filters ignore case; CASE_ID descending
		// puts user-3 before user-1.
		assertEquals(keys(c3, c1), searchDao.getOrderedCaseKeys(
				filters(filter("CASE.CASE_DESC", SearchFilterType.ALL_WORDS, "FRAUD")), sort("CASE_ID", false), null));
		// Any one word is enough: "skimming" picks c2 and "loan" picks c3.
		assertEquals(keys(c2, c3), searchDao.getOrderedCaseKeys(
				filters(filter("CASE.CASE_DESC", SearchFilterType.ANY_WORDS, "skimming", "loan")), sort("CASE_ID", true), null));
		// "Open" excludes both OPEN cases, so codes are compared without case, leaving only c2.
		assertEquals(keys(c2), searchDao.getOrderedCaseKeys(
				filters(filter("CASE.CASE_STATUS_CD", SearchFilterType.NOT_EQUAL, "Open")), null, null));
		// Empty sort arrays are accepted and still return both OPEN cases.
		assertEquals(2, searchDao.getOrderedCaseKeys(filters(filter("CASE.CASE_STATUS_CD", SearchFilterType.EQUAL, "OPEN")),
				new GridSortInfoImpl(new String[0], new int[0]), null).size());
		assertEquals(2, searchDao.getKeyCount(filters(filter("CASE.CASE_STATUS_CD", SearchFilterType.EQUAL, "open")),
				EntityType.CASE));
	}

	@Test
	public void casesSortOnReferenceTableOrderAndOnUserDefinedFields() {
		long c1 = insert("CASE", "case_id, case_status_cd", user + "-1", "CLOSED");
		long c2 = insert("CASE", "case_id, case_status_cd", user + "-2", "OPEN");
		long c3 = insert("CASE", "case_id, case_status_cd", user + "-3", "INVEST");
		udf(c1, "X_REGION", "north");
		udf(c2, "X_REGION", "south");
		udf(c3, "X_REGION", "North");

		// With RT_CASE_STATUS passed, the status sort gives OPEN, INVEST, CLOSED, where an
		// alphabetical sort would give CLOSED, INVEST, OPEN, so the reference table decides the
		// order.
		assertEquals(keys(c2, c3, c1), searchDao.getOrderedCaseKeys(filters(), sort("CASE_STATUS_CD", true),
				Collections.singletonList("RT_CASE_STATUS")));
		// "NORTH" matches both "north" and "North", so user-defined text fields are compared
		// without case too.
		assertEquals(keys(c3, c1), searchDao.getOrderedCaseKeys(
				filters(filter("CASE.X_REGION", SearchFilterType.EQUAL, "NORTH")), sort("CASE_ID", false), null));
		// Sorting on X_REGION descending puts "south" (c2) before "north" (c1); c3 is left out by
		// the id filter.
		assertEquals(keys(c2, c1), searchDao.getOrderedCaseKeys(filters(filter("CASE.CASE_ID", SearchFilterType.NOT_EQUAL,
				user + "-3")), sort("X_REGION", false), null));
	}

	@Test
	public void rangesSelectCasesOnTimestampsAndUserDefinedNumbers() throws Exception {
		long c1 = insert("CASE", "case_id, open_dttm", user + "-1", Timestamp.valueOf("2020-03-01 23:30:00"));
		long c2 = insert("CASE", "case_id, open_dttm", user + "-2", Timestamp.valueOf("2020-03-02 08:00:00"));
		// c1 gets 50 and c2 gets 500 for X_AMOUNT.
		jdbc.update("insert into casemgmt.CASE_UDF_NUM_VALUE select case_rk, valid_from_dttm, 'CASE', 'X_AMOUNT', 1, "
				+ "case when case_rk = ? then 50 else 500 end from casemgmt.CASE_LIVE where case_rk in (?, ?)", c1, c1, c2);
		Date day = SearchDao.SEARCH_INPUT_DATE_FORMAT.parse("2020-03-01");

		// A range whose two ends are the same day covers that whole day: 23:30 on it is inside,
		// 08:00 on the next day is outside.
		assertEquals(keys(c1), searchDao.getOrderedCaseKeys(
				filters(filter("CASE.OPEN_DTTM", SearchFilterType.FROM_TO, day, day)), null, null));
		// A null upper end leaves the range open: 500 is at least 100 and 50 is not.
		assertEquals(keys(c2), searchDao.getOrderedCaseKeys(
				filters(filter("CASE.X_AMOUNT", SearchFilterType.FROM_TO, 100, null)), null, null));
	}

	@Test(expected = InvalidSearchFilterException.class)
	public void aRangeOnATextFieldIsRefused() {
		// A range needs a date or number field, so one on CASE_ID is refused.
		searchDao.getOrderedCaseKeys(filters(filter("CASE.CASE_ID", SearchFilterType.FROM_TO, "a", "b")), null, null);
	}

	@Test(expected = InvalidSearchFilterException.class)
	public void aFilterOnAnUnknownFieldIsRefused() {
		searchDao.getOrderedCaseKeys(filters(filter("CASE.NO_SUCH_FIELD", SearchFilterType.EQUAL, "a")), null, null);
	}

	@Test
	public void partiesArePagedInSortOrder() {
		long[] parties = new long[5];
		for (int i = 0; i < parties.length; i++) {
			// Party i is named with the letter 'E' - i, so parties 0 to 4 are named E, D, C, B and
			// A.
			parties[i] = insert("PARTY", "party_id, party_full_nm", user + "-" + i, "Name " + (char) ('E' - i));
		}
		// Sorted by name the order is parties 4, 3, 2, 1, 0; starting at index 1 and taking 2 rows
		// gives parties 3 and 2.
		assertEquals(keys(parties[3], parties[2]),
				searchDao.getOrderedPartyKeys(filters(), sort("PARTY_FULL_NM", true), null, 1, 2));
		assertEquals(5, searchDao.getKeyCount(filters(), EntityType.PARTY));
	}

	@Test
	public void incidentsMatchCompositeFiltersAndArePagedFromAReferenceKey() {
		long i1 = insert("INCIDENT", "incident_id, incident_type_cd, incident_desc", user + "-1", "ALERT", "card");
		long i2 = insert("INCIDENT", "incident_id, incident_type_cd, incident_desc", user + "-2", "TIP", "card");
		insert("INCIDENT", "incident_id, incident_type_cd, incident_desc", user + "-3", "ALERT", "loan");
		insert("INCIDENT", "incident_id, incident_type_cd, incident_desc", user + "-4", "REFERRAL", "card");

		// Description "card" AND type ALERT or TIP keeps i1 and i2; the third incident fails on
		// "loan" and the fourth on REFERRAL.
		CompositeSearchFilter filter = new CompositeSearchFilter(SearchOperatorType.AND,
				filter("INCIDENT.INCIDENT_DESC", SearchFilterType.EQUAL, "card"),
				new CompositeSearchFilter(SearchOperatorType.OR,
						filter("INCIDENT.INCIDENT_TYPE_CD", SearchFilterType.EQUAL, "ALERT"),
						filter("INCIDENT.INCIDENT_TYPE_CD", SearchFilterType.EQUAL, "TIP")));
		assertEquals(keys(i1, i2), searchDao.getEntityKeys(filter, sort("INCIDENT_RK", true), null, EntityType.INCIDENT));
		// Passing i1 as the reference key with a count of 1 returns the one row after i1 in the
		// sort order.
		assertEquals(keys(i2), searchDao.getEntityKeys(filter, sort("INCIDENT_RK", true), null, EntityType.INCIDENT, i1, 1));
	}

	@Test
	public void keyListsAndTheUnassignedFlagSelectIncidents() {
		long caseKey = insert("CASE", "case_id", user + "-C");
		long i1 = insert("INCIDENT", "incident_id, case_rk", user + "-1", caseKey);
		long i2 = insert("INCIDENT", "incident_id", user + "-2");
		long i3 = insert("INCIDENT", "incident_id", user + "-3");

		// Excluding i2 and asking for unassigned incidents leaves i3, since i1 belongs to a case.
		assertEquals(keys(i3), searchDao.getOrderedIncidentKeys(filters(
				new KeyListSearchFilter(DBField.TEMP_EXCLUDE_CURRENT_ENTITY_ID, keys(i2), false),
				new BasicSearchFilter(DBField.TEMP_UNASSIGNED_INCIDENT_FLG, SearchFilterType.EQUAL, "Y")), null, null));
		// The inclusive list is given as i2, i1, but the result follows the INCIDENT_ID sort, not
		// the list.
		assertEquals(keys(i1, i2), searchDao.getOrderedIncidentKeys(filters(new KeyListSearchFilter(
				DBField.TEMP_WORK_LIST_CASE_FLG, keys(i2, i1), true)), sort("INCIDENT_ID", true), null));
		// An empty inclusive list matches no rows.
		assertEquals(keys(), searchDao.getOrderedIncidentKeys(filters(new KeyListSearchFilter(
				DBField.TEMP_WORK_LIST_CASE_FLG, keys(), true)), null, null));
		// an empty exclusive list is no condition, also within a composite filter
		assertEquals(keys(i3), searchDao.getEntityKeys(new CompositeSearchFilter(SearchOperatorType.AND,
				new KeyListSearchFilter(DBField.TEMP_EXCLUDE_CURRENT_ENTITY_ID, keys(), false),
				filter("INCIDENT.INCIDENT_ID", SearchFilterType.EQUAL, user + "-3")), null, null, EntityType.INCIDENT));
	}

	@Test
	public void filtersOnRelatedEntitiesSelectThroughTheirLinks() {
		long c1 = insert("CASE", "case_id", user + "-C1");
		insert("CASE", "case_id", user + "-C2");
		insert("INCIDENT", "incident_id, incident_type_cd, case_rk", user + "-I", "ALERT", c1);
		long party = insert("PARTY", "party_id", user + "-P");
		jdbc.update("insert into casemgmt.CASE_X_PARTY (case_rk, party_rk) values (?, ?)", c1, party);
		long efile = insert("EFILE", "efile_id", user + "-E");
		long r1 = insert("RR", "rr_id, rr_status_cd, parent_object_nm, parent_object_rk, form_config_rk", user + "-R1",
				"DRAFT", "CASE", c1, 1L);
		insert("RR", "rr_id, rr_status_cd, efile_rk", user + "-R2", "FILED", efile);

		// Each filter on another entity selects through its link: the ALERT incident belongs to
		// c1, the party through CASE_X_PARTY, r1 through its parent case and the e-file through
		// the FILED report's efile_rk.
		assertEquals(keys(c1), searchDao.getOrderedCaseKeys(
				filters(filter("INCIDENT.INCIDENT_TYPE_CD", SearchFilterType.EQUAL, "ALERT")), null, null));
		assertEquals(keys(party), searchDao.getOrderedPartyKeys(
				filters(filter("CASE.CASE_ID", SearchFilterType.EQUAL, user + "-C1")), null, null));
		assertEquals(keys(r1), searchDao.getOrderedReportKeys(
				filters(filter("CASE.CASE_ID", SearchFilterType.EQUAL, user + "-C1")), null, null));
		assertEquals(keys(efile), searchDao.getOrderedEFileKeys(
				filters(filter("RR.RR_STATUS_CD", SearchFilterType.EQUAL, "FILED")), null, null));
		// Only r1 has a form_config_rk, so it is the only report the form configuration fields can
		// reach.
		assertEquals(keys(r1), searchDao.getOrderedReportKeys(
				filters(new BasicSearchFilter(DBField.FORM_CONFIG_FORM_TYPE_CD, SearchFilterType.EQUAL, "SAR")), null, null));
		assertEquals(keys(r1), searchDao.getEntityKeys(filter("CASE.CASE_ID", SearchFilterType.EQUAL, user + "-C1"),
				null, null, EntityType.RR));
		assertEquals(keys(r1), searchDao.getEntityKeys(new CompositeSearchFilter(SearchOperatorType.AND,
				filter("RR.RR_STATUS_CD", SearchFilterType.EQUAL, "DRAFT"),
				filter("CASE.CASE_ID", SearchFilterType.EQUAL, user + "-C1"),
				filter("FORM_CONFIG.FORM_AGENCY_CD", SearchFilterType.EQUAL, "FINCEN")), null, null, EntityType.RR));
	}

	@Test
	public void lockUserAndPermissionsDecideWhichCasesAreFound() {
		long c1 = insert("CASE", "case_id", user + "-1");
		long c2 = insert("CASE", "case_id", user + "-2");
		long c3 = insert("CASE", "case_id", user + "-3");
		lock("CASE", c1, "bob");
		lock("CASE", c2, "carol");
		// hidden has no group link and is never returned, while mine has none either but is found
		// because its investigator is the signed-in user.
		long hidden = jdbc.queryForObject("select nextval('casemgmt.case_rk_seq')", Long.class);
		jdbc.update("insert into casemgmt.CASE_LIVE (case_rk, case_id) values (?, ?)", hidden, user + "-4");
		long mine = jdbc.queryForObject("select nextval('casemgmt.case_rk_seq')", Long.class);
		jdbc.update("insert into casemgmt.CASE_LIVE (case_rk, case_id, investigator_user_id) values (?, ?, ?)", mine,
				user + "-5", user);

		assertEquals(keys(c1), searchDao.getOrderedCaseKeys(
				filters(filter("CASE.LOCK_USER_ID", SearchFilterType.EQUAL, "bob")), sort("LOCK_USER_ID", true), null));
		assertEquals(keys(c1), searchDao.getEntityKeys(filter("CASE.LOCK_USER_ID", SearchFilterType.EQUAL, "bob"),
				sort("LOCK_USER_ID", true), null, EntityType.CASE));
		// Locked cases come first, bob before carol; c3 and mine have no lock and then follow by
		// CASE_ID.
		assertEquals(keys(c1, c2, c3, mine), searchDao.getOrderedCaseKeys(filters(),
				new GridSortInfoImpl(new String[] { "LOCK_USER_ID", "CASE_ID" }, new int[] { 0, 0 }), null));
		// Reordering drops hidden, which the group can't see, and sorts c2, c1 into c1, c2.
		assertEquals(keys(c1, c2), searchDao.getReorderedCaseKeys(keys(hidden, c2, c1), sort("CASE_ID", true), null));
	}

	@Test
	public void sortingOnADerivedFieldReadsTheEntityView() {
		long c1 = insert("CASE", "case_id", user + "-1");
		long c2 = insert("CASE", "case_id", user + "-2");
		long c3 = insert("CASE", "case_id", user + "-3");
		insert("INCIDENT", "incident_id, case_rk", user + "-a", c1);
		insert("INCIDENT", "incident_id, case_rk", user + "-b", c1);
		insert("INCIDENT", "incident_id, case_rk", user + "-c", c3);

		// c1 has two incidents, c3 one and c2 none, so a descending count gives c1, c3, c2.
		assertEquals(keys(c1, c3, c2), searchDao.getOrderedCaseKeys(filters(), sort("INCIDENT_CNT", false), null));
	}
}
