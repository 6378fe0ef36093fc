/*
 * Writes rows either through jdbc or through the inherited insert and udf helpers, and places
 * values in the context. It then evaluates one validation function, or the financial sum, and
 * checks the Boolean or map it returns. Each answer depends on the other rows: a duplicate id,
 * another institution row, or another open report or item of the same case.
 */
package com.ralnoro.solutions.casemgmt.cpb.function;

import static org.junit.Assert.assertEquals;

import com.ralnoro.solutions.casemgmt.service.ServiceLocator;

import java.util.Map;
import java.util.TreeMap;

import org.junit.Test;

/**
 * Validations and sums.
 */
public class ValidationFunctionsTest extends EntityFunctionTestBase {

	@Test
	public void isIDSourceSystemUniqueSeesAlsoTheEntitiesHiddenFromTheUser() throws Exception {
		// The key is taken from the case sequence, and the row is written straight into CASE_LIVE
		// instead of through insert, so the uniqueness check must find a row that the test's user
		// is not meant to see.
		long hidden = jdbc.queryForObject("select nextval('casemgmt.case_rk_seq')", Long.class);
		jdbc.update("insert into casemgmt.CASE_LIVE (case_rk, case_id, source_system_cd) values (?, ?, 'ECM')", hidden, user + "-1");
		context.setValue("CASE.CASE_ID", user + "-1");

		// The same id and source system make the id not unique; passing the row's own key excludes
		// that row; another source system has no clash.
		assertEquals(Boolean.FALSE, evaluate("IsIDSourceSystemUnique('CASE', CASE.CASE_ID, 'ECM', null)"));
		assertEquals(Boolean.TRUE, evaluate("IsIDSourceSystemUnique('CASE', CASE.CASE_ID, 'ECM', " + hidden + ")"));
		assertEquals(Boolean.TRUE, evaluate("IsIDSourceSystemUnique('CASE', CASE.CASE_ID, 'AML', null)"));
	}

	@Test
	public void isInstitutionUsedAlreadyLooksAtTheOtherRowsOfTheTable() throws Exception {
		// Defines a BIGINT user-defined column on RR reports, gives one report two institution
		// rows with 501 and 502, and places the report in the context.
		udfDef("RR", "X_INSTITUTION", "X_INSTITUTION_RK", "BIGINT");
		long report = insert("RR", "rr_id", user + "-1");
		udf("RR", report, "X_INSTITUTION", "X_INSTITUTION_RK", 1, 501);
		udf("RR", report, "X_INSTITUTION", "X_INSTITUTION_RK", 2, 502);
		putInContext(ServiceLocator.getReportService().getReport(report, true));
		// the dialog of the first row
		context.setValue("PARENT.X_INSTITUTION.X_INSTITUTION_RK", context.getValue("X_INSTITUTION.X_INSTITUTION_RK"));

		// The dialog edits the row holding 501, so 502 found in the other row counts as used,
		// while 501 exists only in the edited row.
		assertEquals(Boolean.TRUE, evaluate("IsInstitutionUsedAlready(502, 'X_INSTITUTION.X_INSTITUTION_RK', 0)"));
		assertEquals(Boolean.FALSE, evaluate("IsInstitutionUsedAlready(501, 'X_INSTITUTION.X_INSTITUTION_RK', 0)"));
	}

	@Test
	public void isReportTypeOpenAlreadyLooksForAnotherOpenReportOfTheTypeOnTheParent() throws Exception {
		long caseKey = insert("CASE", "case_id", user + "-1");
		// The SAR report keeps the default open flag; the CTR report below is stored with open_flg
		// false.
		long open = insert("RR", "rr_id, rr_type_cd, parent_object_nm, parent_object_rk", user + "-1", "SAR", "CASE", caseKey);
		insert("RR", "rr_id, rr_type_cd, parent_object_nm, parent_object_rk, open_flg", user + "-2", "CTR", "CASE", caseKey, false);

		// The open SAR counts unless its own key is passed to exclude it, and the closed CTR never
		// counts.
		assertEquals(Boolean.TRUE, evaluate("IsReportTypeOpenAlready('CASE', " + caseKey + ", 'SAR', null)"));
		assertEquals(Boolean.FALSE, evaluate("IsReportTypeOpenAlready('CASE', " + caseKey + ", 'SAR', " + open + ")"));
		assertEquals(Boolean.FALSE, evaluate("IsReportTypeOpenAlready('CASE', " + caseKey + ", 'CTR', null)"));
	}

	@Test
	public void computeFinancialSummarySumsTheItemsOfTheCaseByType() throws Exception {
		long caseKey = insert("CASE", "case_id", user + "-1");
		// The DEP amounts of this case add to 100 + 50.5 = 150.5 and WDR gives 20; the DEP item of
		// caseKey + 1 belongs to another case and is left out.
		Object[][] items = { { caseKey, "DEP", 100 }, { caseKey, "WDR", 20 }, { caseKey, "DEP", 50.5 }, { caseKey + 1, "DEP", 9 } };
		for (Object[] item : items) {
			// Each array supplies case_rk, type and amount in the order of the placeholders, while
			// the key comes from the sequence.
			jdbc.update("insert into casemgmt.FINANCIAL_ITEM_LIVE (financial_item_rk, case_rk, financial_item_type_cd, "
					+ "transaction_amt) values (nextval('casemgmt.financial_item_rk_seq'), ?, ?, ?)", item);
		}
		Map<String, Double> expected = new TreeMap<String, Double>();
		expected.put("DEP", 150.5);
		expected.put("WDR", 20.0);

		// Map equality compares entries only, so the TreeMap matches whatever map type the
		// function returns; the integer amounts must come back as Double totals.
		assertEquals(expected, evaluate("ComputeFinancialSummary(" + caseKey + ")"));
	}
}
