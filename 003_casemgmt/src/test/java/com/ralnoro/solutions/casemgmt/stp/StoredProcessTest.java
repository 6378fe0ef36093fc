/*
 * Runs stored processes through StoredProcess and checks their output, headers, data sources,
 * session handling and failure reasons. Before each test, four small programs are registered once
 * in the metadata server, and the test signs in as a user with the French locale. The programs
 * echo parameters, total an XML data source, write binary report bytes, or fail on demand. After
 * each test the security and locale holders are cleared.
 */
package com.ralnoro.solutions.casemgmt.stp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import com.ralnoro.services.information.MetadataServer;
import com.ralnoro.services.session.SessionContext;
import com.ralnoro.services.storedprocess.ProgramContext;
import com.ralnoro.services.storedprocess.StoredProcessProgram;
import com.ralnoro.services.storedprocess.metadata.StoredProcessFilter;
import com.ralnoro.services.storedprocess.metadata.StoredProcessMetadata;
import com.ralnoro.services.user.UserContextInterface;
import com.ralnoro.solutions.casemgmt.service.ServiceLocator;
import com.ralnoro.solutions.casemgmt.stp.StoredProcessException.StoredProcessExceptionReason;

import java.io.OutputStreamWriter;
import java.io.Writer;
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.authority.AuthorityUtils;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.junit4.SpringJUnit4ClassRunner;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Stored processes installed in the metadata server of the web application's Spring context, run
 * through the stored process server's stand-in.
 */
@RunWith(SpringJUnit4ClassRunner.class)
@ContextConfiguration(locations = "classpath*:spring/*-context.xml")
public class StoredProcessTest {

	/**
	 * The folder all four programs are registered in. The path-based run builds its path from it.
	 */
	private static final String FOLDER = "/Products/Case Management/Stored Processes";

	@Autowired
	private MetadataServer metadataServer;

	private UserContextInterface user;

	@Before
	public void installAndSignIn() throws Exception {
		// Registers the programs only when test_echo is not yet found, so later tests in the same
		// context reuse them instead of adding duplicates.
		if (metadataServer.search(new StoredProcessFilter("Name", 0, "test_echo")).isEmpty()) {
			metadataServer.add(new StoredProcessMetadata(FOLDER, "test_echo", new EchoProgram()));
			// test_total declares TRANSACTIONS as its data source name, which the XML test fills.
			metadataServer.add(new StoredProcessMetadata(FOLDER, "test_total", new TotalProgram(), "TRANSACTIONS"));
			metadataServer.add(new StoredProcessMetadata(FOLDER, "test_report", new ReportProgram()));
			metadataServer.add(new StoredProcessMetadata(FOLDER, "test_fail", new FailingProgram()));
		}
		SecurityContextHolder.getContext().setAuthentication(new UsernamePasswordAuthenticationToken("caseuser", "",
				AuthorityUtils.createAuthorityList("GROUP_Ent Case Mgmt Users")));
		// The first test expects StoredProcess to add this locale as locale=fr_FR.
		LocaleContextHolder.setLocale(Locale.FRANCE);
		// The user context that tests pass to the run variants that take a session and a user.
		user = ServiceLocator.getJPSSessionService().newUserContext("caseuser");
	}

	@After
	public void signOut() {
		// Clearing both holders keeps this test's identity and locale from leaking into other
		// tests on the same thread.
		SecurityContextHolder.clearContext();
		LocaleContextHolder.resetLocaleContext();
	}

	@Test
	public void runsByNameForTheSignedInUserWithEncodingAndLocaleAdded() throws Exception {
		Map<String, String> parameters = new HashMap<String, String>();
		parameters.put("caseId", "Zoë-17");

		// The echo sorts its keys. "_" sorts before lowercase letters, so the added _ENCODING
		// comes first, then caseId, then the added locale.
		String output = StoredProcess.executeStreamingStoredProcess("test_echo", parameters);

		// The echo wrote the text in UTF-16, declared in its header. The expected string,
		// including ë, shows the output is read back with that charset.
		assertEquals("_ENCODING=UTF-8&caseId=Zoë-17&locale=fr_FR", output);
	}

	@Test
	public void runsByPathAndUnlocksTheSession() throws Exception {
		StreamingStoredProcessListener listener = new StreamingStoredProcessListener();
		Map<String, String> parameters = new HashMap<String, String>();
		parameters.put("locale", "en");
		parameters.put("charset", "UTF-16LE");

		// The path is METASERVER, the folder, the program name and a "(StoredProcess)" type
		// suffix.
		StoredProcess run = StoredProcess.executeStoredProcess("SBIP://METASERVER" + FOLDER + "/test_echo(StoredProcess)",
				parameters, listener, user.getSessionContext(), user);

		// written in the declared UTF-16LE, without a byte order mark
		assertEquals("_ENCODING=UTF-8&charset=UTF-16LE&locale=en", listener.getOutput());
		assertEquals(1, run.getReturnCode());
		// After the run the session's timeout is on again, so destroy below can release it.
		assertFalse(((SessionContext) user.getSessionContext()).isTimeoutDisabled());
		user.getSessionContext().destroy();
	}

	@Test
	public void streamsXmlDataSourcesToTheStoredProcess() throws Exception {
		Map<String, String> dataSources = new HashMap<String, String>();
		dataSources.put("TRANSACTIONS", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
				+ "<transactions><t amount=\"10.25\"/><t amount=\"4.50\"/><t amount=\"0.25\"/></transactions>");

		// No parameters are passed, and the data source map is keyed by the name test_total
		// declared.
		String output = StoredProcess.executeStreamingStoredProcess("test_total", new HashMap<String, String>(),
				dataSources, user.getSessionContext(), user);

		// Worked sum: 10.25 + 4.50 + 0.25 = 15.00, and BigDecimal keeps the two decimals. TYPE is
		// the data source header's content type.
		assertEquals("COUNT=3&TOTAL=15.00&TYPE=text/xml", output);
	}

	@Test
	public void reportOutputKeepsItsBytesAndContentType() throws Exception {
		Map<String, String> parameters = new HashMap<String, String>();
		parameters.put("title", "Q3 ü");

		StoredProcessResult result = StoredProcess.executeReportStoredProcess("test_report", parameters,
				user.getSessionContext(), user, new MockHttpServletRequest(), new MockHttpServletResponse());

		// The output is compared byte for byte, including the two leading bytes render adds.
		assertArrayEquals(ReportProgram.render("Q3 ü"), result.getByteBuffer());
		assertEquals("application/pdf", result.getHeaders().get("Content-Type"));
	}

	@Test
	public void failuresAreReportedByReasonAndReleaseTheSession() throws Exception {
		// No program has that name. Condition 3000 and a thrown exception each map to their own
		// reason.
		assertFailure(StoredProcessExceptionReason.STORED_PROCESS_NOT_FOUND, "test_none", "0");
		assertFailure(StoredProcessExceptionReason.FAILURE_CONDITION_CODE, "test_fail", "3000");
		assertFailure(StoredProcessExceptionReason.FAILURE_RETURN_CODE, "test_fail", "throw");
		// Condition 4 is not treated as a failure: the call returns the empty output instead of
		// throwing.
		assertEquals("", StoredProcess.executeStreamingStoredProcess("test_fail", single("condition", "4"),
				user.getSessionContext(), user));
		user.getSessionContext().destroy();
	}

	/**
	 * fail sits inside the try, but its AssertionError is not a StoredProcessException, so it
	 * passes through the catch.
	 */
	private void assertFailure(StoredProcessExceptionReason reason, String name, String condition) throws Exception {
		try {
			StoredProcess.executeStreamingStoredProcess(name, single("condition", condition), user.getSessionContext(), user);
			fail(name + " with " + condition + " ran");
		} catch (StoredProcessException e) {
			assertEquals(reason, e.getReason());
		}
	}

	private static Map<String, String> single(String name, String value) {
		Map<String, String> parameters = new HashMap<String, String>();
		parameters.put(name, value);
		return parameters;
	}

	/** Writes its parameters, sorted, as a query string in the charset given, by default UTF-16. */
	private static final class EchoProgram implements StoredProcessProgram {
		@Override
		public void run(ProgramContext context) throws Exception {
			StringBuilder text = new StringBuilder();
			// The TreeMap sorts the parameters by key. The "&" is written only before the second
			// and later entries.
			for (Map.Entry<String, String> parameter : new TreeMap<String, String>(context.getParameters()).entrySet()) {
				text.append(text.length() == 0 ? "" : "&").append(parameter.getKey()).append('=').append(parameter.getValue());
			}
			// The charset parameter is echoed like any other, and also chooses the encoding of the
			// text and its header.
			String charset = context.getParameter("charset") == null ? "UTF-16" : context.getParameter("charset");
			context.setWeboutHeader("HTTP:Content-type", "text/plain; charset=" + charset);
			Writer out = new OutputStreamWriter(context.getWebout(), charset);
			out.write(text.toString());
			// Closing the writer flushes its encoded bytes. Without it, the text could stay
			// buffered and the output would be empty.
			out.close();
		}
	}

	/** Counts and sums the amounts of the TRANSACTIONS data source. */
	private static final class TotalProgram implements StoredProcessProgram {
		@Override
		public void run(ProgramContext context) throws Exception {
			// Parses the data source stream and collects every t element, wherever it is nested.
			NodeList rows = DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.parse(context.getDataSource("TRANSACTIONS")).getElementsByTagName("t");
			BigDecimal total = BigDecimal.ZERO;
			for (int i = 0; i < rows.getLength(); i++) {
				// BigDecimal keeps the sum exact. A t element without an amount gives "" and a
				// NumberFormatException.
				total = total.add(new BigDecimal(((Element) rows.item(i)).getAttribute("amount")));
			}
			String type = context.getDataSourceHeader("TRANSACTIONS").getContentType();
			// Writes UTF-8 bytes straight to the output without setting a header.
			context.getWebout().write(("COUNT=" + rows.getLength() + "&TOTAL=" + total + "&TYPE=" + type).getBytes("UTF-8"));
		}
	}

	/** Writes a report of the title as binary output. */
	private static final class ReportProgram implements StoredProcessProgram {
		/**
		 * Static so the report test can build the expected bytes the same way the program does.
		 */
		static byte[] render(String title) throws Exception {
			byte[] text = title.getBytes("UTF-16LE");
			// The array is two bytes longer than the text to hold the two fixed bytes set before
			// it.
			byte[] report = new byte[text.length + 2];
			report[0] = (byte) 0xFF;
			report[1] = (byte) 0xFE;
			System.arraycopy(text, 0, report, 2, text.length);
			return report;
		}

		@Override
		public void run(ProgramContext context) throws Exception {
			context.setWeboutHeader("HTTP:Content-type", "application/pdf");
			context.getWebout().write(render(context.getParameter("title")));
		}
	}

	/** Ends with the condition code it is given, or throws. */
	private static final class FailingProgram implements StoredProcessProgram {
		@Override
		public void run(ProgramContext context) throws Exception {
			if ("throw".equals(context.getParameter("condition"))) {
				throw new IllegalArgumentException("no data");
			}
			// A missing or non-numeric condition makes parseInt throw NumberFormatException.
			context.setConditionCode(Integer.parseInt(context.getParameter("condition")));
		}
	}
}
