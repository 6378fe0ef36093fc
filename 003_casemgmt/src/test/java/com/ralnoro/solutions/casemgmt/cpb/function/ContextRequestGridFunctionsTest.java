/*
 * Tests expression functions by evaluating calls in the context of the e-file screen. Before each
 * test, an EFilingActionModel is set up on the mock request, a populated context is made for an
 * e-file saved with the test user as its id, and screen main is written to the page. Each test
 * then sets context values or request headers, evaluates one call through evaluate, and checks
 * both the value returned and what is left in the context. The last test calls every listed
 * function with the wrong number of arguments.
 */
package com.ralnoro.solutions.casemgmt.cpb.function;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ralnoro.solutions.casemgmt.cpb.component.ScreenTestBase;
import com.ralnoro.solutions.casemgmt.service.ServiceLocator;
import com.ralnoro.solutions.casemgmt.web.efiling.EFilingActionModel;
import com.ralnoro.solutions.cpb.expr.Expression;
import com.ralnoro.solutions.cpb.expr.function.Function;
import com.ralnoro.solutions.cpb.runtime.EvaluationException;
import com.ralnoro.solutions.cpb.web.runtime.ScreenRenderer;
import com.ralnoro.solutions.cpb.web.runtime.WebUIContext;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.struts.action.ActionMessages;
import org.junit.Before;
import org.junit.Test;

/**
 * The context, request and grid functions, each looked up by name through an expression evaluated in
 * the context of the shipped e-file screen, as its page opens it for an e-file made here: the grid of
 * the e-file statuses (a GenericEntityGrid over the lists of the table X_EFILE_STATUS that the screen
 * sets) and the grid of the e-file's reports to mark, drawn as its page draws them.
 */
public class ContextRequestGridFunctionsTest extends ScreenTestBase {
	/**
	 * Set anew before each test, so no test sees another test's grid caches or values.
	 */
	private WebUIContext context;

	@Before
	public void openEFileScreen() throws Exception {
		EFilingActionModel model = new EFilingActionModel(ServiceLocator.getEFileService());
		model.initialize(null, request);
		context = model.createPopulatedEntityUIContext(ServiceLocator.getEFileService().getEFile(insert("EFILE", "efile_id", user), true),
				"main", new ActionMessages(), false, false);
		// Writes the screen as its page would, so the grids that the functions look up have
		// already been drawn once.
		new ScreenRenderer("main", "efilingForm", context, request).write(pageContext, pageContext.getOut());
	}

	private Object evaluate(String expression) throws EvaluationException {
		// Parses the text and evaluates it against the e-file context; the function is found by
		// the name given in the text.
		return new Expression(expression).evaluate(context);
	}

	@Test
	@SuppressWarnings("unchecked")
	public void getGridDataFromContextTurnsTheTableListsIntoRowsThatMayBeRemoved() throws Exception {
		// One note for three statuses: the first row gets the note and the others get null, so the
		// row count follows the status codes rather than the shorter note list.
		context.setValue("X_EFILE_STATUS.X_NOTE", new ArrayList<Object>(Arrays.asList("first")));
		List<Map<String, Object>> rows = (List<Map<String, Object>>) evaluate("GetGridDataFromContext('X_EFILE_STATUS.')");

		assertEquals(3, rows.size());
		assertEquals("NEW", rows.get(0).get("X_EFILE_STATUS.EFILE_STATUS_CD"));
		assertEquals("first", rows.get(0).get("X_EFILE_STATUS.X_NOTE"));
		assertEquals("GENERATED", rows.get(1).get("X_EFILE_STATUS.EFILE_STATUS_CD"));
		assertNull(rows.get(1).get("X_EFILE_STATUS.X_NOTE"));
		// rowIndex is zero-based, so the second row has index 1.
		assertEquals(1, rows.get(1).get("rowIndex"));
		// Only keys with the X_EFILE_STATUS. prefix go into the rows.
		assertFalse(rows.get(0).containsKey("EFILE.EFILE_ID"));
		// The returned list accepts removal.
		rows.remove(0);
		assertEquals(2, rows.size());
	}

	@Test
	public void getRowCountCountsTheRowsOfTheNamedGridOnTheCurrentScreen() throws Exception {
		assertEquals(3, evaluate("GetRowCount('TEMP.STATUSES')"));
		// A grid that is not on the screen counts 0 instead of failing.
		assertEquals(0, evaluate("GetRowCount('TEMP.OTHER.GRID')"));
	}

	@Test
	public void clearGridDataEmptiesTheGridsTableAndItsStore() throws Exception {
		// Counting first makes the grid load its rows, so the clear below acts on a grid that has
		// already been loaded.
		evaluate("GetRowCount('TEMP.STATUSES')");

		assertEquals(Boolean.TRUE, evaluate("ClearGridData('TEMP.STATUSES')"));

		assertEquals(0, evaluate("GetRowCount('TEMP.STATUSES')"));
		assertEquals(0, ((List<?>) context.getValue("X_EFILE_STATUS.EFILE_STATUS_CD")).size());
		// Values outside the grid's table are left as they were.
		assertEquals(user, context.getValue("EFILE.EFILE_ID"));
	}

	@Test
	public void clearCachedDataMakesTheGridsLoadTheirRowsAgain() throws Exception {
		// Loads and caches the three rows before the status list grows to four.
		evaluate("GetRowCount('TEMP.STATUSES')");
		context.setValue("X_EFILE_STATUS.EFILE_STATUS_CD", Arrays.asList("NEW", "GENERATED", "SUBMITTED", "FILED"));
		// The count is still 3 because the grid answers from its cached rows, not from the new
		// list.
		assertEquals(3, evaluate("GetRowCount('TEMP.STATUSES')"));

		assertEquals(Boolean.TRUE, evaluate("ClearCachedData()"));

		// Once the cache is cleared, the grid reads the four-code list.
		assertEquals(4, evaluate("GetRowCount('TEMP.STATUSES')"));
	}

	@Test
	public void getNumberOfCheckboxSelectionsCountsTheKeysSelectedInTheGrid() throws Exception {
		assertEquals(0, evaluate("GetNumberOfCheckboxSelections('TEMP.SELECTED_REPORTS')"));
		// Two selected keys give two selections.
		context.setValue("TEMP.SELECTED_REPORTS", Arrays.asList(0, 1));

		assertEquals(2, evaluate("GetNumberOfCheckboxSelections('TEMP.SELECTED_REPORTS')"));
	}

	@Test
	public void isMobileReadsTheUserAgent() throws Exception {
		request.addHeader("User-Agent", "Mozilla/5.0 (Linux; Android 14; Pixel 8) AppleWebKit/537.36 Mobile Safari/537.36");
		assertEquals(Boolean.TRUE, evaluate("IsMobile()"));

		// addHeader appends, so the old user agent is removed before the desktop one is set.
		request.removeHeader("User-Agent");
		request.addHeader("User-Agent", "Mozilla/5.0 (X11; Linux x86_64; rv:128.0) Gecko/20100101 Firefox/128.0");
		assertEquals(Boolean.FALSE, evaluate("IsMobile()"));
	}

	/** Every function of the four groups answers a call with the wrong number of arguments with EvaluationException. */
	@Test
	public void aWrongNumberOfArgumentsIsRefused() throws Exception {
		for (String name : new String[] { "ClearCachedData", "ClearGridData", "GetContextValue", "GetGridDataFromContext",
				"GetRequestAttr", "SetRequestAttr", "GetRequestParam", "HasRequestParam", "GetRowCount",
				"GetNumberOfCheckboxSelections", "IsMobile", "ConvertTimestampToSimpleDate", "GetStringFromDateOrTimestamp",
				"GetStringFromTimestamp", "GetTimestampFromString", "ValidSARBirthDate", "GetProperty", "GetMetadataProperty",
				"GetLabel", "GetLabelValues", "GetFilteredLabelValues", "RemoveLabelValues", "GetValueList",
				"GetDropdownListFromFieldValues", "GetEntityTypeLabelValues", "GetInstitutionValues", "GetSecurityFilteredTypes",
				"GetSecurityFilteredCategories", "GetSecurityFilteredSubcategories", "GetUserId", "GetUserIds", "GetUsers",
				"GetUserDisplayName", "GetUsersByGroupOrRole", "GetUsersForConfiguration", "GetUsersForTypeCatSubcat",
				"GetUsersWithAccessToEntities", "GetCurrentUserGroups", "IsUserInGroup", "IsUserInRole", "IsCapable",
				"HasCapabilities", "IsProductLicensed", "IsSearchEnabled" }) {
			// A function that takes no arguments is given one, and any other function is given
			// none: IsMobile is called as IsMobile('x') and GetRowCount as GetRowCount().
			String call = name + (Function.getFunction(name).getArgumentCount() == 0 ? "('x')" : "()");
			try {
				evaluate(call);
				fail(call + " was accepted");
			} catch (EvaluationException expected) {
				// The error message must begin with the function's name.
				assertTrue(expected.getMessage(), expected.getMessage().startsWith(name));
			}
		}
	}
}
