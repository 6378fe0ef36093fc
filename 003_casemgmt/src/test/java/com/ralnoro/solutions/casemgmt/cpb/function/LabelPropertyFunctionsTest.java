/*
 * Checks the label and property functions through expressions in the inherited signed-in context.
 * Each test adds its own reference table, named after the signed-in group. The security tests
 * grant case types to that group and to another group. Expected maps for the security tests are
 * built from the reference table service, so they follow whatever the stored tables hold.
 */
package com.ralnoro.solutions.casemgmt.cpb.function;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ralnoro.solutions.casemgmt.i18n.AppProperties;
import com.ralnoro.solutions.casemgmt.service.ServiceLocator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import org.junit.Before;
import org.junit.Test;

/**
 * The label and property functions, on a reference table of the test's own (codes B, A, C in that display
 * order, D inactive) and on the type, category and subcategory grants of the signed-in user's group.
 */
public class LabelPropertyFunctionsTest extends SignedInFunctionTestBase {
	private String table;

	@Before
	public void addReferenceTable() {
		table = "RT_" + group.toUpperCase();
		addCode(table, "B", "Beta", 1, true);
		addCode(table, "A", "Alpha", 2, true);
		addCode(table, "C", "Gamma", 3, true);
		addCode(table, "D", "Delta", 4, false);
	}

	private void addCode(String tableName, String code, String text, int order, boolean active) {
		// Relies on the column order of REF_TABLE_VALUE: table, code, text, order, active.
		jdbc.update("insert into casemgmt.REF_TABLE_VALUE values (?, ?, ?, ?, ?)", tableName, code, text, order, active);
	}

	/**
	 * Copies the map's keys into a list so the order the function produced can be compared with an
	 * expected list.
	 */
	private static List<Object> keys(Object labelValues) {
		return new ArrayList<Object>(((Map<?, ?>) labelValues).keySet());
	}

	@Test
	public void getLabelShowsTheTextOfACode() throws Exception {
		assertEquals("Alpha", evaluate("GetLabel('" + table + "', 'A')"));
		// TEMP.NO_CODE is never set, so an empty code gives null rather than an error.
		assertNull(evaluate("GetLabel('" + table + "', TEMP.NO_CODE)"));
	}

	@Test
	public void getLabelValuesOffersTheActiveCodesInTheTablesOrder() throws Exception {
		Map<?, ?> values = (Map<?, ?>) evaluate("GetLabelValues('" + table + "')");

		assertEquals(Arrays.asList("B", "A", "C"), keys(values));
		assertEquals("Gamma", values.get("C"));
	}

	@Test
	public void getFilteredLabelValuesKeepsOnlyTheGivenActiveCodes() throws Exception {
		// The list is split on commas and spaces are trimmed. D is dropped even though it is
		// listed, because it is inactive, and the result follows the table order, B before C, not
		// the list order.
		assertEquals(Arrays.asList("B", "C"), keys(evaluate("GetFilteredLabelValues('" + table + "', 'C, B,D')")));
	}

	@Test
	public void removeLabelValuesDropsTheCodesOfAList() throws Exception {
		context.setValue("TEMP.CODES", Arrays.asList("A", "X"));

		// X is not in the table and is simply ignored.
		assertEquals(Arrays.asList("B", "C"), keys(evaluate("RemoveLabelValues(GetLabelValues('" + table + "'), TEMP.CODES)")));
	}

	@Test
	public void getValueListListsTheActiveCodes() throws Exception {
		assertEquals(Arrays.asList("B", "A", "C"), evaluate("GetValueList('" + table + "')"));
	}

	@Test
	public void getDropdownListFromFieldValuesPairsEachDistinctValueWithTheTextOfItsRow() throws Exception {
		// Keys and texts pair up by position. The duplicate 7 keeps its first text, A-7. The null
		// key is skipped along with its text "none". The 9 at index 4 has no text, so its own
		// value serves as its label.
		context.setValue("X_ACCOUNT.X_ACCOUNT_RK", Arrays.asList(7L, 8L, 7L, null, 9L));
		context.setValue("X_ACCOUNT.X_ACCOUNT_ID", Arrays.asList("A-7", "A-8", "A-7b", "none"));
		Map<String, String> expected = new LinkedHashMap<String, String>();
		expected.put("7", "A-7");
		expected.put("8", "A-8");
		expected.put("9", "9");

		// Keys come back as strings, so 7L becomes the key "7".
		assertEquals(expected, evaluate("GetDropdownListFromFieldValues('X_ACCOUNT.X_ACCOUNT_RK', 'X_ACCOUNT.X_ACCOUNT_ID')"));
	}

	@Test
	public void getEntityTypeLabelValuesTitlesTheEntityTypes() throws Exception {
		Map<?, ?> types = (Map<?, ?>) evaluate("GetEntityTypeLabelValues()");

		// The keys are expected in exactly this order.
		assertEquals(Arrays.asList("CASE", "INCIDENT", "PARTY", "RR", "EFILE"), keys(types));
		// The RR label is read from the application bundle, so the test follows whatever text the
		// bundle holds.
		assertEquals(ResourceBundle.getBundle(AppProperties.BUNDLE_NAME).getString("report.title.txt"), types.get("RR"));
	}

	@Test
	public void getInstitutionValuesOffersTheInstitutionsByName() throws Exception {
		// Negative keys keep these rows apart from the stored institutions, and the group in each
		// name makes the names unique to this test.
		jdbc.update("insert into casemgmt.INSTITUTION (institution_rk, institution_nm) values (?, ?), (?, ?)",
				-2L, "ZZ Bank " + group, -1L, "AA Bank " + group);
		List<Object> keys = keys(evaluate("GetInstitutionValues()"));

		// AA sorts before ZZ, so key -1 must come before -2 even though -2 was inserted first; the
		// keys are strings.
		assertTrue(keys.indexOf("-1") >= 0 && keys.indexOf("-1") < keys.indexOf("-2"));
		assertEquals("ZZ Bank " + group, ((Map<?, ?>) evaluate("GetInstitutionValues()")).get("-2"));
	}

	/** The group may use case type AML and, of type FRAUD, category EXT. */
	private void grantCaseTypes() {
		grant(group, "CASE", "AML", null, null);
		grant(group, "CASE", "FRAUD", "EXT", null);
		// A grant to a different group, which must not show up for the signed-in user.
		grant("other" + group, "CASE", "COMPL", null, null);
	}

	private static LinkedHashMap<String, String> tableWith(String tableName, String... codes) {
		// Fetches the full reference table and keeps only the given codes, in table order; passing
		// no codes gives an empty map.
		LinkedHashMap<String, String> values = ServiceLocator.getReferenceTableService().getReferenceTableValues(tableName, false);
		values.keySet().retainAll(Arrays.asList(codes));
		return values;
	}

	@Test
	public void getSecurityFilteredTypesOffersTheTypesWithAGrantAtOrBelowThem() throws Exception {
		grantCaseTypes();

		// FRAUD is offered because a category under it is granted; COMPL, granted only to the
		// other group, is not.
		assertEquals(tableWith("RT_CASE_TYPE", "AML", "FRAUD"), evaluate("GetSecurityFilteredTypes('CASE')"));
		// There is no INCIDENT grant, so the map is expected empty.
		assertEquals(tableWith("RT_INCIDENT_TYPE"), evaluate("GetSecurityFilteredTypes('INCIDENT')"));
	}

	@Test
	public void getSecurityFilteredCategoriesOffersTheCategoriesGrantedUnderTheType() throws Exception {
		grantCaseTypes();

		// Under FRAUD only the granted EXT is offered; under AML, granted without a category, INT
		// and EXT are both offered.
		assertEquals(tableWith("RT_CASE_CATEGORY", "EXT"), evaluate("GetSecurityFilteredCategories('CASE', 'FRAUD')"));
		assertEquals(tableWith("RT_CASE_CATEGORY", "INT", "EXT"), evaluate("GetSecurityFilteredCategories('CASE', 'AML')"));
	}

	@Test
	public void getSecurityFilteredSubcategoriesOffersAllSubcategoriesOfAGrantedCategoryOnly() throws Exception {
		grantCaseTypes();
		LinkedHashMap<String, String> all = ServiceLocator.getReferenceTableService().getReferenceTableValues("RT_CASE_SUBCATEGORY", false);

		// A grant of category EXT with no subcategory offers the whole subcategory table.
		assertEquals(all, evaluate("GetSecurityFilteredSubcategories('CASE', 'FRAUD', 'EXT')"));
		// INT is not granted under FRAUD, so nothing is offered.
		assertEquals(tableWith("RT_CASE_SUBCATEGORY"), evaluate("GetSecurityFilteredSubcategories('CASE', 'FRAUD', 'INT')"));
	}
}
