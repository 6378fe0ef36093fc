/*
 * Before each test three cases are stored, and each test then evaluates GetSearchKeys on the CASE
 * entity with a filter built from the query functions. The keys it returns are compared, as an
 * ordered list, with the keys that insert gave back for the cases expected. The last test adds
 * incidents that point at cases and searches them by a field of their case.
 */
package com.ralnoro.solutions.casemgmt.cpb.function;

import static org.junit.Assert.assertEquals;

import java.sql.Timestamp;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

/**
 * Queries built from the query functions find exactly the cases they should, through GetSearchKeys.
 */
public class SearchQueryFunctionsTest extends EntityFunctionTestBase {

	/**
	 * Keys that insert returned for the three cases; they are set again before every test.
	 */
	private long c1, c2, c3;

	@Before
	public void storeCases() {
		// The values of each insert below follow this column order.
		String columns = "case_id, case_status_cd, case_type_cd, case_desc, open_dttm";
		// c1 is OPEN and FRAUD with both "card" and "fraud" in its description, and opened in
		// March.
		c1 = insert("CASE", columns, user + "-1", "OPEN", "FRAUD", "Stolen card fraud", Timestamp.valueOf("2020-03-01 10:00:00"));
		// c2 is CLOSED and AML, has "Card" but not "fraud", and was opened in June.
		c2 = insert("CASE", columns, user + "-2", "CLOSED", "AML", "Card skimming", Timestamp.valueOf("2020-06-01 10:00:00"));
		// c3 has a null open date, so it is the only case that QueryNull should find and the one a
		// range should leave out.
		c3 = insert("CASE", columns, user + "-3", "OPEN", "AML", "Loan fraud", null);
	}

	/**
	 * The filter text is placed as it is inside the GetSearchKeys call, so it must be valid
	 * expression syntax, quotes included.
	 */
	private List<?> find(String filter) throws Exception {
		return (List<?>) evaluate("GetSearchKeys('CASE', " + filter + ")");
	}

	@Test
	public void queryEqualsSelectsTheValue() throws Exception {
		// The cases with status OPEN are c1 and c3.
		assertEquals(Arrays.asList(c1, c3), find("QueryEquals('CASE.CASE_STATUS_CD', 'OPEN')"));
	}

	@Test
	public void queryNotEqualsLeavesOutTheValues() throws Exception {
		// Only c1 has type FRAUD, so c2 and c3 remain.
		assertEquals(Arrays.asList(c2, c3), find("QueryNotEquals('CASE.CASE_TYPE_CD', 'FRAUD')"));
	}

	@Test
	public void queryInSelectsTheValuesOfTheList() throws Exception {
		// The id list goes into a context variable, so the expression names TEMP.IDS instead of a
		// literal list.
		context.setValue("TEMP.IDS", Arrays.asList(user + "-1", user + "-2"));

		assertEquals(Arrays.asList(c1, c2), find("QueryIn('CASE.CASE_ID', TEMP.IDS)"));
	}

	@Test
	public void queryLikeSelectsTheTextsWithEveryWord() throws Exception {
		// c2 lacks "fraud" and c3 lacks "card", so matching every word, with the case of letters
		// ignored, leaves only c1.
		assertEquals(Arrays.asList(c1), find("QueryLike('CASE.CASE_DESC', 'card FRAUD')"));
	}

	@Test
	public void queryNullSelectsTheCasesWithoutAValue() throws Exception {
		assertEquals(Arrays.asList(c3), find("QueryNull('CASE.OPEN_DTTM')"));
	}

	@Test
	public void queryRangeWithAnOpenEndSelectsFromTheLowerEnd() throws Exception {
		// The null upper end leaves the range open: c2 in June passes, c1 in March is below the
		// start, and c3 has no date.
		context.setValue("TEMP.FROM_DT", Timestamp.valueOf("2020-05-01 00:00:00"));

		assertEquals(Arrays.asList(c2), find("QueryRange('CASE.OPEN_DTTM', TEMP.FROM_DT, null)"));
	}

	@Test
	public void queryAndSelectsWhatEveryFilterSelects() throws Exception {
		// OPEN (c1, c3) intersected with AML (c2, c3) leaves c3.
		assertEquals(Arrays.asList(c3), find("QueryAnd(QueryEquals('CASE.CASE_STATUS_CD', 'OPEN'), QueryEquals('CASE.CASE_TYPE_CD', 'AML'))"));
	}

	@Test
	public void queryOrSelectsWhatAnyFilterSelects() throws Exception {
		// FRAUD gives c1, and the null open date gives c3.
		assertEquals(Arrays.asList(c1, c3), find("QueryOr(QueryEquals('CASE.CASE_TYPE_CD', 'FRAUD'), QueryNull('CASE.OPEN_DTTM'))"));
	}

	@Test
	public void createQueryFilterTakesTheFilterTypeByName() throws Exception {
		// Under the "any_words" type, "skimming" matches c2 and "loan" matches c3.
		assertEquals(Arrays.asList(c2, c3), find("CreateQueryFilter('CASE.CASE_DESC', 'any_words', 'skimming', 'loan')"));
	}

	@Test
	public void getSearchKeysSearchesTheNamedEntityTypeAcrossItsLinks() throws Exception {
		// The incident kept in the variable points at the closed case c2; the second one points at
		// the open case c1 and must not be found.
		long incident = insert("INCIDENT", "incident_id, case_rk", user + "-1", c2);
		insert("INCIDENT", "incident_id, case_rk", user + "-2", c1);

		// The filter names a CASE field while the search is for INCIDENT keys, so the match goes
		// through the incident's case_rk.
		assertEquals(Arrays.asList(incident), evaluate("GetSearchKeys('INCIDENT', QueryEquals('CASE.CASE_STATUS_CD', 'CLOSED'))"));
	}
}
