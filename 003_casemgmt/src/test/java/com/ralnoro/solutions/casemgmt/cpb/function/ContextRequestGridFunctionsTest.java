package com.ralnoro.solutions.casemgmt.cpb.function;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ralnoro.solutions.casemgmt.cpb.runtime.ECMRegistry;
import com.ralnoro.solutions.cpb.expr.Expression;
import com.ralnoro.solutions.cpb.expr.function.Function;
import com.ralnoro.solutions.cpb.runtime.EvaluationException;
import com.ralnoro.solutions.cpb.runtime.UIContext;
import com.ralnoro.solutions.cpb.screendefs.xml.XMLUIDefinitionParser;
import com.ralnoro.solutions.cpb.web.datagrid.store.AbstractCachingDataStore;
import com.ralnoro.solutions.cpb.web.runtime.DefaultWebUIContextFactory;
import com.ralnoro.solutions.cpb.web.runtime.WebUIContext;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.apache.struts.action.ActionMessages;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpSession;

/**
 * The context, request and grid functions, each looked up by name through an expression evaluated in a web UI
 * context bound to a request. The test runs without the web application's
 * start, so it registers the functions as the start does.
 */
public class ContextRequestGridFunctionsTest {
	private static final String UI_DEFINITION = "<ui-definition type='case'><screen id='main'>"
			+ "<datagrid name='TEMP.ACCOUNT.GRID'><param name='tableName' value=\"'X_ACCOUNT'\"/></datagrid>"
			+ "</screen></ui-definition>";

	private MockHttpServletRequest request;
	private WebUIContext context;

	@BeforeClass
	public static void registerFunctions() {
		ECMRegistry.registerFunctions();
	}

	@Before
	public void createContext() throws Exception {
		request = new MockHttpServletRequest("GET", "/casemgmt/case.do");
		request.setSession(new MockHttpSession());
		context = DefaultWebUIContextFactory.getInstance(request).createUIContext(
				XMLUIDefinitionParser.parse(new ByteArrayInputStream(UI_DEFINITION.getBytes(StandardCharsets.UTF_8)), "test.xml"), null);
		context.initialize("main", false, new ActionMessages());
		context.setValue("X_ACCOUNT.X_ACCOUNT_ID", new ArrayList<Object>(Arrays.asList("A-1", "A-2")));
		context.setValue("X_ACCOUNT.X_BALANCE", new ArrayList<Object>(Arrays.asList(10L)));
		context.setValue("X_SUSPECT.X_SUSPECT_ID", new ArrayList<Object>(Arrays.asList("S-1")));
		// the grid's store reads its rows from the context, as a GenericEntityGrid's store does
		context.getUIDefinition().getScreenByID("main").getDataGrid("TEMP.ACCOUNT.GRID").setDataStore(new AbstractCachingDataStore() {
			@Override
			protected Logger getLogger() {
				return Logger.getLogger(ContextRequestGridFunctionsTest.class);
			}

			@Override
			@SuppressWarnings("unchecked")
			protected List<Map<String, Object>> buildData(UIContext uiContext) throws EvaluationException {
				return (List<Map<String, Object>>) new Expression("GetGridDataFromContext('X_ACCOUNT.')").evaluate(uiContext);
			}
		});
	}

	private Object evaluate(String expression) throws EvaluationException {
		return new Expression(expression).evaluate(context);
	}

	@Test
	@SuppressWarnings("unchecked")
	public void getGridDataFromContextTurnsTheTableListsIntoRowsThatMayBeRemoved() throws Exception {
		List<Map<String, Object>> rows = (List<Map<String, Object>>) evaluate("GetGridDataFromContext('X_ACCOUNT.')");

		assertEquals(2, rows.size());
		assertEquals("A-1", rows.get(0).get("X_ACCOUNT.X_ACCOUNT_ID"));
		assertEquals(10L, rows.get(0).get("X_ACCOUNT.X_BALANCE"));
		assertEquals("A-2", rows.get(1).get("X_ACCOUNT.X_ACCOUNT_ID"));
		assertNull(rows.get(1).get("X_ACCOUNT.X_BALANCE"));
		assertEquals(1, rows.get(1).get("rowIndex"));
		assertFalse(rows.get(0).containsKey("X_SUSPECT.X_SUSPECT_ID"));
		rows.remove(0);
		assertEquals(1, rows.size());
	}

	@Test
	public void getRowCountCountsTheRowsOfTheNamedGridOnTheCurrentScreen() throws Exception {
		assertEquals(2, evaluate("GetRowCount('TEMP.ACCOUNT.GRID')"));
		assertEquals(0, evaluate("GetRowCount('TEMP.OTHER.GRID')"));
	}

	@Test
	public void clearGridDataEmptiesTheGridsTableAndItsStore() throws Exception {
		evaluate("GetRowCount('TEMP.ACCOUNT.GRID')");

		assertEquals(Boolean.TRUE, evaluate("ClearGridData('TEMP.ACCOUNT.GRID')"));

		assertEquals(0, evaluate("GetRowCount('TEMP.ACCOUNT.GRID')"));
		assertEquals(0, ((List<?>) context.getValue("X_ACCOUNT.X_ACCOUNT_ID")).size());
		assertEquals(1, ((List<?>) context.getValue("X_SUSPECT.X_SUSPECT_ID")).size());
	}

	@Test
	public void clearCachedDataMakesTheGridsLoadTheirRowsAgain() throws Exception {
		evaluate("GetRowCount('TEMP.ACCOUNT.GRID')");
		context.setValue("X_ACCOUNT.X_ACCOUNT_ID", Arrays.asList("A-1", "A-2", "A-3"));
		assertEquals(2, evaluate("GetRowCount('TEMP.ACCOUNT.GRID')"));

		assertEquals(Boolean.TRUE, evaluate("ClearCachedData()"));

		assertEquals(3, evaluate("GetRowCount('TEMP.ACCOUNT.GRID')"));
	}

	@Test
	public void getContextValueReadsTheValueOfANameBuiltAtRunTime() throws Exception {
		context.setValue("CASE.CASE_ID", "C-17");
		context.setValue("TEMP.FIELD", "CASE_ID");

		assertEquals("C-17", evaluate("GetContextValue('CASE.' + TEMP.FIELD)"));
	}

	@Test
	public void getRequestAttrReadsTheRequestsAttribute() throws Exception {
		Object model = new Object();
		request.setAttribute("model", model);

		assertSame(model, evaluate("GetRequestAttr('model')"));
	}

	@Test
	public void setRequestAttrSetsTheAttributeAndReturnsTheValue() throws Exception {
		context.setValue("TEMP.MODE", "edit");

		assertEquals("edit", evaluate("SetRequestAttr('mode', TEMP.MODE)"));
		assertEquals("edit", request.getAttribute("mode"));
	}

	@Test
	public void getRequestParamReadsTheFirstValueOfTheParameter() throws Exception {
		request.addParameter("parentKey", "42", "43");

		assertEquals("42", evaluate("GetRequestParam('parentKey')"));
	}

	@Test
	public void hasRequestParamTellsWhetherTheParameterWasSentEvenBlank() throws Exception {
		request.addParameter("searchId", "");

		assertEquals(Boolean.TRUE, evaluate("HasRequestParam('searchId')"));
		assertEquals(Boolean.FALSE, evaluate("HasRequestParam('parentKey')"));
	}

	@Test
	public void getNumberOfCheckboxSelectionsCountsTheKeysSelectedInTheGrid() throws Exception {
		assertEquals(0, evaluate("GetNumberOfCheckboxSelections('TEMP.ACCOUNT.GRID')"));
		context.setValue("TEMP.ACCOUNT.GRID", Arrays.asList(0, 1));

		assertEquals(2, evaluate("GetNumberOfCheckboxSelections('TEMP.ACCOUNT.GRID')"));
	}

	@Test
	public void isMobileReadsTheUserAgent() throws Exception {
		request.addHeader("User-Agent", "Mozilla/5.0 (Linux; Android 14; Pixel 8) AppleWebKit/537.36 Mobile Safari/537.36");
		assertEquals(Boolean.TRUE, evaluate("IsMobile()"));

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
			String call = name + (Function.getFunction(name).getArgumentCount() == 0 ? "('x')" : "()");
			try {
				evaluate(call);
				fail(call + " was accepted");
			} catch (EvaluationException expected) {
				assertTrue(expected.getMessage(), expected.getMessage().startsWith(name));
			}
		}
	}
}
