/*
 * Checks the directive lookup, stored-process path and stored-process data functions through
 * expressions evaluated against a plain US-locale UI context. Spring injects the directive service
 * and metadata server these functions read. Before each test the SNA directive is put in place and
 * two in-memory programs are added to the metadata server unless an earlier setup already added
 * them; after each test the directive is cleared again. The nested programs read the parameters
 * the expressions build as query text and write their answers to the web output, which the
 * functions turn into rows or context values.
 */
package com.ralnoro.solutions.casemgmt.cpb.function;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ralnoro.services.information.MetadataServer;
import com.ralnoro.services.storedprocess.ProgramContext;
import com.ralnoro.services.storedprocess.StoredProcessProgram;
import com.ralnoro.services.storedprocess.metadata.StoredProcessFilter;
import com.ralnoro.services.storedprocess.metadata.StoredProcessMetadata;
import com.ralnoro.solutions.casemgmt.dao.DataLayerTestBase;
import com.ralnoro.solutions.casemgmt.service.ServiceLocator;
import com.ralnoro.solutions.casemgmt.stp.StoredProcess;
import com.ralnoro.solutions.cpb.expr.Expression;
import com.ralnoro.solutions.cpb.runtime.EvaluationException;
import com.ralnoro.solutions.cpb.runtime.UIContextImpl;
import com.ralnoro.svcs.directives.client.DirectiveService;

import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * The directive, stored-process path and stored-process data functions, looked up by name through
 * expressions, over a directive installed here in the directive service and stored processes
 * installed here in the stored process server of the web application's Spring context. Registered
 * by the start of that context.
 */
public class DirectiveAndStoredProcessFunctionsTest extends DataLayerTestBase {

	@Autowired
	private DirectiveService directiveService;

	@Autowired
	private MetadataServer metadataServer;

	/**
	 * Created per test instance, so values set in one test are gone in the next.
	 */
	private UIContextImpl context = new UIContextImpl(Locale.US);

	@Before
	public void install() {
		directiveService.put("Directive.SNA", "http://localhost:8080/LinkAnalysis/network");
		// Guards against adding the programs again when an earlier setup already did; both are
		// added together, so finding the first means the second is there too.
		if (metadataServer.search(new StoredProcessFilter("Name", 0, "test_accounts")).isEmpty()) {
			metadataServer.add(new StoredProcessMetadata("/Products/Tests", "test_accounts", new AccountsProgram()));
			metadataServer.add(new StoredProcessMetadata("/Products/Tests", "test_scores", new ScoresProgram()));
		}
	}

	@After
	public void uninstall() {
		// Putting null clears the entry, which the directive test also relies on partway through.
		directiveService.put("Directive.SNA", null);
	}

	private Object evaluate(String expression) throws EvaluationException {
		return new Expression(expression).evaluate(context);
	}

	@Test
	public void directivesGiveTheirUrlsOnlyWhileInstalled() throws Exception {
		assertEquals("http://localhost:8080/LinkAnalysis/network", evaluate("GetDirectiveUrl('Directive.SNA')"));
		assertEquals("http://localhost:8080/LinkAnalysis/network", evaluate("GetSNADirectiveURL()"));
		// A directive that was never put yields null, not an error.
		assertNull(evaluate("GetDirectiveUrl('Directive.Other')"));

		// Clearing it partway through the test shows that the URL is looked up on each call and
		// not held from the first one.
		directiveService.put("Directive.SNA", null);
		assertNull(evaluate("GetSNADirectiveURL()"));
	}

	@Test
	public void theProgramPathFindsTheApplicationsStoredProcess() throws Exception {
		// This program is not installed by the test, so the path must come from the application's
		// own metadata.
		String path = (String) evaluate("GetStoredProcessProgramPath('ecmrr_efile')");

		assertTrue(path, path.startsWith("SBIP://"));
		// Resolving the path back to metadata as the metadata user proves that it names the right
		// program, not just that it has the right prefix.
		assertEquals("ecmrr_efile", ((StoredProcessMetadata) StoredProcess.findStoredProcessMetadata(path, ServiceLocator.getMetadataUser())).getName());
	}

	@Test
	@SuppressWarnings("unchecked")
	public void theRowsTheStoredProcessWritesAreReadAsMapsAndByPage() throws Exception {
		context.setValue("CASE.CASE_ID", "C-7");
		// The expression's + joins the strings into count=3&caseId=C-7, so AccountsProgram writes
		// rows 0 to 2.
		List<Map<String, Object>> rows = (List<Map<String, Object>>) evaluate("GetSASDataAsMapList('test_accounts', 'count=3&caseId=' + CASE.CASE_ID)");

		assertEquals(3, rows.size());
		assertEquals("C-7-A0", rows.get(0).get("ACCOUNT_ID"));
		// Row index 2 has a balance of 2 * 10 = 20, read back as the string "20" rather than a
		// number.
		assertEquals("20", rows.get(2).get("BALANCE"));

		// The last two arguments must reach the program as firstRow 2 and rowCount 2: of 5 rows
		// the end is min(5, 2 + 2) = 4, so indices 2 and 3 come back.
		rows = (List<Map<String, Object>>) evaluate("GetPagedGridDataFromSAS('test_accounts', 'count=5&caseId=C-8', 2, 2)");
		assertEquals(2, rows.size());
		assertEquals("C-8-A2", rows.get(0).get("ACCOUNT_ID"));
		assertEquals("C-8-A3", rows.get(1).get("ACCOUNT_ID"));
	}

	@Test
	public void theDataLoaderSetsTheValuesTheStoredProcessAnswers() throws Exception {
		context.setValue("CASE.X_AMOUNT", 21L);

		// The expected 2 matches the two name=value pairs the program answers; 21 doubled is 42,
		// which is above 40, so the risk is high.
		assertEquals(2, evaluate("RunSASDataLoader('test_scores', 'amount=' + CASE.X_AMOUNT)"));

		// Values are set as strings, and the + in the answer has become the space in "high risk",
		// as in URL form decoding.
		assertEquals("42", context.getValue("CASE.X_SCORE"));
		assertEquals("high risk", context.getValue("TEMP.RISK"));
		try {
			// An unknown program name fails the evaluation instead of giving an empty result.
			evaluate("RunSASDataLoader('test_none', null)");
			fail("a stored process that does not exist ran");
		} catch (EvaluationException expected) {
		}
	}

	/** Writes the accounts firstRow.. (at most rowCount) of count accounts of the case caseId as an XML table. */
	private static final class AccountsProgram implements StoredProcessProgram {
		@Override
		public void run(ProgramContext context) throws Exception {
			// count is required; without it parseInt receives null and throws.
			int count = Integer.parseInt(context.getParameter("count"));
			int first = context.getParameter("firstRow") == null ? 0 : Integer.parseInt(context.getParameter("firstRow"));
			// Without rowCount, all rows from first up to count are written; with it, the end is
			// capped at count. For example, count 5, first 2 and rowCount 2 give an end of 4.
			int end = context.getParameter("rowCount") == null ? count : Math.min(count, first + Integer.parseInt(context.getParameter("rowCount")));
			StringBuilder table = new StringBuilder("<TABLE>");
			for (int i = first; i < end; i++) {
				table.append("<ROW><ACCOUNT_ID>").append(context.getParameter("caseId")).append("-A").append(i)
						.append("</ACCOUNT_ID><BALANCE>").append(i * 10).append("</BALANCE></ROW>");
			}
			// The whole table goes to the web output as one UTF-8 byte block; its element names
			// are the keys the row maps are read by.
			context.getWebout().write(table.append("</TABLE>").toString().getBytes("UTF-8"));
		}
	}

	/** Answers a score of twice the amount and a risk, as a query string. */
	private static final class ScoresProgram implements StoredProcessProgram {
		@Override
		public void run(ProgramContext context) throws Exception {
			// amount is parsed as an int, so the 21L set in the context must arrive here as the
			// text 21.
			int score = 2 * Integer.parseInt(context.getParameter("amount"));
			// The answer names context paths directly. The threshold is exclusive, so a score of
			// exactly 40 would still be low.
			context.getWebout().write(("CASE.X_SCORE=" + score + "&TEMP.RISK=" + (score > 40 ? "high" : "low") + "+risk").getBytes("UTF-8"));
		}
	}
}
