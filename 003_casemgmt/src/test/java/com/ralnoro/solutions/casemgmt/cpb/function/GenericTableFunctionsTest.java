/*
 * Checks the generic-table functions over an RR stored before each test. The setup defines three
 * user-defined tables and stores three rows each in X_ACCOUNT and X_SUSPECT, plus two in
 * X_SUSPECT_RELATION. The report is then loaded through the report service and put into the
 * context field by field, and its key is set as TEMP.RR_RK. Expressions therefore have both the
 * key and the loaded table values to work from.
 */
package com.ralnoro.solutions.casemgmt.cpb.function;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.ralnoro.solutions.casemgmt.service.ServiceLocator;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

/**
 * The user-defined tables of a report: accounts (X_ACCOUNT) read from the database, and suspects (X_SUSPECT)
 * with their relationships (X_SUSPECT_RELATION) as a screen of the report holds them in its UI context.
 */
public class GenericTableFunctionsTest extends EntityFunctionTestBase {

	private long report;

	@Before
	public void storeReport() {
		report = insert("RR", "rr_id", user + "-1");
		// The base helper inserts definitions with on conflict do nothing, so repeating them in
		// every test's setup does not fail.
		udfDef("RR", "X_ACCOUNT", "X_ACCOUNT_ID", "VARCHAR");
		udfDef("RR", "X_ACCOUNT", "X_ACCOUNT_TYPE_CD", "VARCHAR");
		udfDef("RR", "X_ACCOUNT", "X_BALANCE_AMT", "DOUBLE");
		udfDef("RR", "X_SUSPECT", "X_SUSPECT_RK", "BIGINT");
		udfDef("RR", "X_SUSPECT", "X_SUSPECT_TYPE_CD", "VARCHAR");
		udfDef("RR", "X_SUSPECT_RELATION", "X_SUSPECT_RK", "BIGINT");
		// The accounts are stored out of id order, with A-2 first, and mix integer and decimal
		// balances; both kinds are Numbers, so the base helper puts them in the NUM value table.
		Object[][] accounts = { { "A-2", "CHK", 10 }, { "A-1", "SAV", 250.5 }, { "A-3", "CHK", 7 } };
		Object[][] suspects = { { 11, "IND" }, { 12, "ORG" }, { 13, "ORG" } };
		// Stored row numbers start at 1 while the arrays start at 0.
		for (int row = 1; row <= 3; row++) {
			udf("RR", report, "X_ACCOUNT", "X_ACCOUNT_ID", row, accounts[row - 1][0]);
			udf("RR", report, "X_ACCOUNT", "X_ACCOUNT_TYPE_CD", row, accounts[row - 1][1]);
			udf("RR", report, "X_ACCOUNT", "X_BALANCE_AMT", row, accounts[row - 1][2]);
			udf("RR", report, "X_SUSPECT", "X_SUSPECT_RK", row, suspects[row - 1][0]);
			udf("RR", report, "X_SUSPECT", "X_SUSPECT_TYPE_CD", row, suspects[row - 1][1]);
		}
		// Only suspects 11 and 13 get a relation row; 12 gets none.
		udf("RR", report, "X_SUSPECT_RELATION", "X_SUSPECT_RK", 1, 11);
		udf("RR", report, "X_SUSPECT_RELATION", "X_SUSPECT_RK", 2, 13);
		// Must come after the values are stored, because the loaded report is what puts the table
		// fields into the context.
		putInContext(ServiceLocator.getReportService().getReport(report, true));
		context.setValue("TEMP.RR_RK", report);
	}

	@Test
	@SuppressWarnings("unchecked")
	public void getGenericDataAsMapListMakesARowOfEachStoredRow() throws Exception {
		List<Map<String, Object>> rows = (List<Map<String, Object>>) evaluate("GetGenericDataAsMapList('RR', TEMP.RR_RK, 'X_ACCOUNT')");

		assertEquals(3, rows.size());
		// List index 1 is stored row 2, so rows keep the stored order and are not sorted by id.
		assertEquals("A-1", rows.get(1).get("X_ACCOUNT.X_ACCOUNT_ID"));
		assertEquals(250.5, rows.get(1).get("X_ACCOUNT.X_BALANCE_AMT"));
		// Each row holds exactly the three fields defined for X_ACCOUNT.
		assertEquals(3, rows.get(2).size());
	}

	@Test
	public void getGenericDataEntryValueReadsTheRow() throws Exception {
		assertEquals("A-3", evaluate("GetGenericDataEntryValue('RR', TEMP.RR_RK, 'X_ACCOUNT.X_ACCOUNT_ID', 2)"));
		// The last argument counts from 0: 2 is the third stored row, and 3 is past the end and
		// gives null.
		assertNull(evaluate("GetGenericDataEntryValue('RR', TEMP.RR_RK, 'X_ACCOUNT.X_ACCOUNT_ID', 3)"));
	}

	@Test
	public void getFilteredGenericDataEntryValueComparesNumbersByValue() throws Exception {
		// 250.50 matches the stored 250.5 because the values are compared as numbers, although the
		// texts differ.
		assertEquals("A-1", evaluate("GetFilteredGenericDataEntryValue('RR', TEMP.RR_RK, 'X_ACCOUNT.X_ACCOUNT_ID', 'X_BALANCE_AMT=250.50')"));
		// A filter value that is not a number matches no row instead of failing.
		assertNull(evaluate("GetFilteredGenericDataEntryValue('RR', TEMP.RR_RK, 'X_ACCOUNT.X_ACCOUNT_ID', 'X_BALANCE_AMT=abc')"));
	}

	@Test
	public void getFilteredGenericDataLabelValuesMapsTheValuesOfTheRowsThatPass() throws Exception {
		Map<String, String> expected = new LinkedHashMap<String, String>();
		// Balances come back as the text of a double, so the stored 10 reads as 10.0.
		expected.put("A-2", "10.0");
		expected.put("A-3", "7.0");

		assertEquals(expected, evaluate("GetFilteredGenericDataLabelValues('RR', TEMP.RR_RK, 'X_ACCOUNT.X_ACCOUNT_ID', "
				+ "'X_ACCOUNT.X_BALANCE_AMT', 'X_ACCOUNT_TYPE_CD=CHK')"));
	}

	@Test
	public void getFilteredGenericDataTypeAheadItemsGivesTheDistinctValuesSorted() throws Exception {
		// An empty filter keeps every row; the codes CHK, SAV, CHK reduce to two, sorted.
		assertEquals(Arrays.asList("CHK", "SAV"), evaluate("GetFilteredGenericDataTypeAheadItems('RR', TEMP.RR_RK, "
				+ "'X_ACCOUNT.X_ACCOUNT_TYPE_CD', '')"));
	}

	@Test
	public void getParentGenericEntityTableKeysGivesTheKeysOfTheParentRows() throws Exception {
		// The keys come back as Longs, although they were stored from ints.
		assertEquals(Arrays.asList(11L, 12L, 13L), evaluate("GetParentGenericEntityTableKeys('X_SUSPECT.X_SUSPECT_RK')"));
	}

	@Test
	public void getFilteredParentGenericEntityTableKeysKeepsTheRowsThatPass() throws Exception {
		assertEquals(Arrays.asList(12L, 13L),
				evaluate("GetFilteredParentGenericEntityTableKeys('X_SUSPECT.X_SUSPECT_RK', 'X_SUSPECT_TYPE_CD=ORG')"));
	}

	@Test
	public void isRequiredGenericEntityTableNotEmptyLooksForAChildRowOfTheParent() throws Exception {
		// Suspect 11 has a relation row; 12 has none.
		assertEquals(Boolean.TRUE, evaluate("IsRequiredGenericEntityTableNotEmpty(11, 'X_SUSPECT_RELATION.X_SUSPECT_RK')"));
		assertEquals(Boolean.FALSE, evaluate("IsRequiredGenericEntityTableNotEmpty(12, 'X_SUSPECT_RELATION.X_SUSPECT_RK')"));
	}

	@Test
	public void willGenericEntityGridRowBeUniqueComparesTheDialogWithTheOtherRows() throws Exception {
		// the row dialog: the table under PARENT., the row edited under the table's names
		for (String field : new String[] { "X_ACCOUNT.X_ACCOUNT_ID", "X_ACCOUNT.X_ACCOUNT_TYPE_CD" }) {
			// Copies the table values that the loaded report put into the context under PARENT.,
			// where the function reads the other rows.
			context.setValue("PARENT." + field, context.getValue(field));
		}
		context.setValue("X_ACCOUNT.X_ACCOUNT_ID", "A-1");
		context.setValue("X_ACCOUNT.X_ACCOUNT_TYPE_CD", "SAV");

		// The argument 1 marks the edited row as row index 1, which already holds A-1 SAV, so the
		// row does not clash with itself.
		assertEquals(Boolean.TRUE, evaluate("WillGenericEntityGridRowBeUnique('X_ACCOUNT', 'X_ACCOUNT_ID, X_ACCOUNT_TYPE_CD', 1)"));
		// With null the dialog is a new row, and A-1 SAV already exists.
		assertEquals(Boolean.FALSE, evaluate("WillGenericEntityGridRowBeUnique('X_ACCOUNT', 'X_ACCOUNT_ID, X_ACCOUNT_TYPE_CD', null)"));
		context.setValue("X_ACCOUNT.X_ACCOUNT_TYPE_CD", "CHK");
		// No row holds A-1 with CHK, so the new row is unique.
		assertEquals(Boolean.TRUE, evaluate("WillGenericEntityGridRowBeUnique('X_ACCOUNT', 'X_ACCOUNT_ID, X_ACCOUNT_TYPE_CD', null)"));
	}
}
