/*
 * Drives the program's HTTP entry points end to end against a server started once for the class:
 * the access gate and its audit records, the embed page, the workflow callback servlet, the
 * comment servlet with attachments and the index, the case and incident searches, and the
 * spreadsheet export. Tests seed rows straight into the database through a shared JdbcTemplate,
 * drawing fresh keys from sequences, and then check both the pages returned and the rows left
 * behind. Helpers build the requests: comment posts carry the session's form token read from a
 * page, and workflow callbacks sign in with HTTP Basic. The injected Spring context is kept
 * statically so the after-class hook can pass it back to the service locators.
 */
package com.ralnoro.solutions.casemgmt.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.ralnoro.siw.wkb.servlet.rest.ProgramServer;
import com.ralnoro.solutions.casemgmt.domain.AppObjectTypes;
import com.ralnoro.solutions.casemgmt.export.ExcelGenerator;
import com.ralnoro.solutions.casemgmt.service.ServiceLocator;
import com.ralnoro.solutions.cpb.screendefs.BasicDataGrid;
import com.ralnoro.svcs.audit.client.Audit;
import com.ralnoro.svcs.audit.client.AuditRecorder;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.sql.DataSource;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicNameValuePair;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.junit4.SpringJUnit4ClassRunner;

/**
 * The web entry points outside the Struts pages (the filter's gate, the embed and workflow
 * servlets, comments), driven over HTTP in the started program.
 */
@RunWith(SpringJUnit4ClassRunner.class)
@ContextConfiguration(locations = "classpath*:spring/*-context.xml")
public class WebEntryPointsTest {

	/**
	 * Built once in start() from the server's data source; every test uses it to seed rows and to
	 * read results back.
	 */
	private static JdbcTemplate db;

	/**
	 * Static so the static after-class hook can reach it; it is refilled from the injected field
	 * before each test.
	 */
	private static ApplicationContext testContext;

	/**
	 * Injected into each test instance by the Spring runner from the configured context files.
	 */
	@Autowired
	private ApplicationContext context;

	@BeforeClass
	public static void start() throws Exception {
		// Must run before the data source lookup below, since that bean comes from the started
		// server.
		ProgramServer.start();
		db = new JdbcTemplate((DataSource) ProgramServer.bean("dataSource"));
	}

	@Before
	public void keepTestContext() {
		// Needed because the static restoreServiceLocators hook cannot read the instance field.
		testContext = context;
	}

	@AfterClass
	public static void restoreServiceLocators() {
		// Runs once after all tests, handing the test context back, because one test points the
		// ServiceLocator at the server's context.
		ProgramServer.restoreServiceLocators(testContext);
	}

	@Test
	public void outsiderIsTurnedAwayAndAUserPassesWithAnAuditRecord() throws Exception {
		// A distinct query string (x=1) lets the audit check below tell the refused request apart
		// from the accepted one.
		EntityPagesTest.Browser outsider = new EntityPagesTest.Browser("outsider").get("/Welcome.do?x=1");
		assertEquals(403, outsider.status);
		assertTrue(outsider.page, outsider.page.contains("You are not a user of this application."));

		EntityPagesTest.Browser user = new EntityPagesTest.Browser("caseuser").get("/Welcome.do?probe=gate");
		assertTrue(user.page, user.page.contains("id=\"welcome\""));
		List<String> audited = new ArrayList<String>();
		// The recorder bean is found through ServiceLocator; the audit texts are joined via the
		// list's toString for the contains checks.
		for (Audit audit : ((AuditRecorder) ServiceLocator.getService("auditRecorder")).getAudits()) {
			audited.add(audit.getAuditInfo());
		}
		assertTrue(audited.toString(), audited.toString().contains("/Welcome.do?probe=gate"));
		// The request the gate refused must leave no audit record.
		assertTrue(audited.toString(), !audited.toString().contains("/Welcome.do?x=1"));
	}

	@Test
	public void embedShowsAnAllowedUrlAndRefusesAnother() throws Exception {
		EntityPagesTest.Browser user = new EntityPagesTest.Browser("caseuser");
		// A URL inside the application's own path is framed in an iframe named CONTENTS.
		user.get("/Embed?url=/SASEntCaseManagement/Welcome.do");
		assertTrue(user.page, user.page.contains("<iframe id=\"embedded\" name=\"CONTENTS\" src=\"/SASEntCaseManagement/Welcome.do\""));
		// The %3C and %3E arrive decoded as < and >, so the refusal message must show them
		// HTML-escaped as &lt; and &gt;.
		user.get("/Embed?url=http://elsewhere.example/%3Cb%3Ex");
		assertTrue(user.page, user.page.contains("An error occurred") && user.messages().contains("http://elsewhere.example/&lt;b&gt;x"));
	}

	@Test
	public void workflowCallbacksChangeTheCaseAndReportForTheTrustedUserOnly() throws Exception {
		// A fresh key from the sequence keeps this case apart from rows of other tests and earlier
		// runs; its description starts as 'before'.
		long key = db.queryForObject("select nextval('casemgmt.CASE_rk_seq')", Long.class);
		db.update("insert into casemgmt.CASE_LIVE (case_rk, case_id, case_desc) values (?, ?, 'before')", key, "wf" + key);
		long report = db.queryForObject("select nextval('casemgmt.RR_rk_seq')", Long.class);
		db.update("insert into casemgmt.RR_LIVE (rr_rk, rr_id) values (?, ?)", report, "wf" + report);

		// A valid command from caseuser is still refused with 403; only the trusted user gets
		// through.
		assertEquals(403, callback("caseuser", "command", "setStatus", "key", "" + key, "entityType", "CASE", "statusCode", "X"));
		// setFields names columns as ENTITY.COLUMN, here setting the description and the
		// investigator.
		assertEquals(200, callback("trusted", "command", "setFields", "key", "" + key, "entityType", "CASE",
				"CASE.CASE_DESC", "after", "CASE.INVESTIGATOR_USER_ID", "supervisor"));
		// setOpened and setReopened stamp open_dttm and reopen_dttm, which the null checks below
		// confirm.
		assertEquals(200, callback("trusted", "command", "setOpened", "key", "" + key));
		assertEquals(200, callback("trusted", "command", "setReopened", "key", "" + key));
		// With caseClosed true the status change also fills close_dttm.
		assertEquals(200, callback("trusted", "command", "setStatus", "key", "" + key, "entityType", "CASE",
				"statusCode", "CLOSED", "caseClosed", "true"));
		// queryForMap returns the column names in lower case, as the get calls below expect.
		Map<String, Object> row = db.queryForMap("select * from casemgmt.CASE_LIVE where case_rk = ?", key);
		assertEquals("after", row.get("case_desc"));
		assertEquals("supervisor", row.get("investigator_user_id"));
		assertEquals("CLOSED", row.get("case_status_cd"));
		assertNotNull(row.get("open_dttm"));
		assertNotNull(row.get("reopen_dttm"));
		assertNotNull(row.get("close_dttm"));

		// On the report entity one call sets both the status and the owner field.
		assertEquals(200, callback("trusted", "command", "setFieldsAndStatus", "key", "" + report, "entityType", "RR",
				"statusCode", "FILED", "RR.OWNER_USER_ID", "caseuser"));
		row = db.queryForMap("select * from casemgmt.RR_LIVE where rr_rk = ?", report);
		assertEquals("FILED", row.get("rr_status_cd"));
		assertEquals("caseuser", row.get("owner_user_id"));
		// fields of an incident are refused, and so the status is not set either
		assertEquals(500, callback("trusted", "command", "setFieldsAndStatus", "key", "" + key, "entityType", "INCIDENT",
				"statusCode", "REOPENED"));
		// Still the CLOSED set earlier, so the refused call changed nothing.
		assertEquals("CLOSED", db.queryForObject("select case_status_cd from casemgmt.CASE_LIVE where case_rk = ?", String.class, key));
		// An unknown command answers 404.
		assertEquals(404, callback("trusted", "command", "nothing", "key", "" + key));
	}

	@Test
	public void commentsAreListedAddedAnsweredEditedAndDeletedWithAnAttachment() throws Exception {
		long key = db.queryForObject("select nextval('casemgmt.CASE_rk_seq')", Long.class);
		db.update("insert into casemgmt.CASE_LIVE (case_rk, case_id) values (?, ?)", key, "cm" + key);
		// Linking the case to the user group is done before caseuser works on a case, here and in
		// the other comment and search tests.
		db.update("insert into casemgmt.CASE_X_USER_GROUP values (?, 'Ent Case Mgmt Users')", key);
		// The object type id goes to the servlet as a decimal string.
		String type = Long.toString(AppObjectTypes.CASE_OBJECT_TYPE_ID.getObjectTypeID());
		EntityPagesTest.Browser user = new EntityPagesTest.Browser("caseuser");

		assertEquals("{\"success\":\"success\"}", upload(user, type, key, "Findings", "first", "note.txt", "noted").page);
		// The listing is a JSON array of threads, each with a topic and its comments; the topic id
		// is the parent for the reply below.
		JsonObject thread = threads(user, type, key).get(0).getAsJsonObject();
		String topic = thread.getAsJsonObject("topic").get("id").getAsString();
		JsonObject first = thread.getAsJsonArray("comments").get(0).getAsJsonObject();
		assertEquals("first", first.get("text").getAsString());
		JsonObject attachment = first.getAsJsonArray("attachments").get(0).getAsJsonObject();
		assertEquals("note.txt", attachment.get("name").getAsString());

		// A second case with its own attachment, whose id is smuggled into the delete request
		// below to check it is spared.
		long other = db.queryForObject("select nextval('casemgmt.CASE_rk_seq')", Long.class);
		db.update("insert into casemgmt.CASE_LIVE (case_rk, case_id) values (?, ?)", other, "cm" + other);
		db.update("insert into casemgmt.CASE_X_USER_GROUP values (?, 'Ent Case Mgmt Users')", other);
		upload(user, type, other, "Elsewhere", "other", "other.txt", "kept");
		String otherAttachment = threads(user, type, other).get(0).getAsJsonObject().getAsJsonArray("comments").get(0)
				.getAsJsonObject().getAsJsonArray("attachments").get(0).getAsJsonObject().get("id").getAsString();

		post(user, "action", "new", "objectType", type, "objectId", "" + key, "parentId", topic, "subject", "Findings", "text", "a reply");
		post(user, "action", "update", "commentId", first.get("id").getAsString(), "subject", "Findings", "text", "first, edited");
		EntityPagesTest.Browser supervisor = new EntityPagesTest.Browser("supervisor");
		// The supervisor is not the author, so this edit is ignored: the text read back below is
		// the author's edit.
		post(supervisor, "action", "update", "commentId", first.get("id").getAsString(), "subject", "Findings", "text", "not the author's");
		// the comment's own attachments go, not those of another comment named with them
		post(user, "action", "deleteAttachments", "commentId", first.get("id").getAsString(), "attachments",
				"[" + attachment.get("id").getAsString() + "," + otherAttachment + "]");
		// The other case's comment still holds its one attachment.
		assertEquals(1, threads(user, type, other).get(0).getAsJsonObject().getAsJsonArray("comments").get(0)
				.getAsJsonObject().getAsJsonArray("attachments").size());
		JsonArray comments = threads(user, type, key).get(0).getAsJsonObject().getAsJsonArray("comments");
		assertEquals("first, edited", comments.get(0).getAsJsonObject().get("text").getAsString());
		assertEquals(0, comments.get(0).getAsJsonObject().getAsJsonArray("attachments").size());
		assertEquals("a reply", comments.get(1).getAsJsonObject().get("text").getAsString());

		// who may delete but not edit a comment only empties it: its text and subject are not his to set
		String reply = comments.get(1).getAsJsonObject().get("id").getAsString();
		post(supervisor, "action", "update", "commentId", reply, "pseudoDelete", "true", "subject", "Moved", "text", "rewritten");
		JsonArray threads = threads(user, type, key);
		// Emptying the reply keeps it in place: there is still one thread with two comments.
		assertEquals(1, threads.size());
		assertEquals("", threads.get(0).getAsJsonObject().getAsJsonArray("comments").get(1).getAsJsonObject().get("text").getAsString());

		// The author deletes the reply outright, leaving only the first comment.
		post(user, "action", "deleteComment", "id", reply);
		assertEquals(1, threads(user, type, key).get(0).getAsJsonObject().getAsJsonArray("comments").size());
		// A post with no action lists threads; the outsider is refused with 403.
		assertEquals(403, post(new EntityPagesTest.Browser("outsider"), "objectType", type, "objectId", "" + key).status);
	}

	@Test
	public void aCommentWithAnAttachmentIndexesTheCaseAndTheAttachmentUntilItIsDeleted() throws Exception {
		// the comment servlet keeps its comments in the web application's context: the index requests look there too
		new ServiceLocator().setApplicationContext(ProgramServer.context());
		long key = db.queryForObject("select nextval('casemgmt.CASE_rk_seq')", Long.class);
		// A base-36 timestamp gives a word unlikely to be indexed already, e.g. a nanoTime of 1295
		// gives "wzz".
		String word = "w" + Long.toString(System.nanoTime(), 36);
		db.update("insert into casemgmt.CASE_LIVE (case_rk, case_id, case_desc) values (?, ?, ?)", key, "ix" + key, "walrus " + word);
		db.update("insert into casemgmt.CASE_X_USER_GROUP values (?, 'Ent Case Mgmt Users')", key);
		String type = Long.toString(AppObjectTypes.CASE_OBJECT_TYPE_ID.getObjectTypeID());
		EntityPagesTest.Browser user = new EntityPagesTest.Browser("caseuser");
		// The file content holds a differently prefixed word, so the case and the attachment are
		// found by separate queries.
		assertEquals("{\"success\":\"success\"}", upload(user, type, key, "Index", "see the file", "n.txt", "quokka" + word).page);
		// A separate session to the index service; forcecommit makes the new documents searchable
		// before the queries.
		ProgramServer.Session search = ProgramServer.signIn("caseuser", "caseuser");
		search.get("forcecommit");
		// The case's index document id is case_ followed by its key.
		assertEquals("case_" + key, firstFound(search, word));
		// Attachment document ids are attachment_ plus the attachment id, which is stripped below
		// to name it in the delete request.
		String attachment = firstFound(search, "quokka" + word);
		assertTrue(attachment, attachment.startsWith("attachment_"));

		JsonObject comment = threads(user, type, key).get(0).getAsJsonObject().getAsJsonArray("comments").get(0).getAsJsonObject();
		post(user, "action", "deleteAttachments", "commentId", comment.get("id").getAsString(), "attachments",
				"[" + attachment.substring("attachment_".length()) + "]");
		// Once the attachment is deleted, its document is no longer found.
		assertEquals(null, firstFound(search, "quokka" + word));
	}

	/** The __id of the first document that the index service finds for the query, or null. */
	private static String firstFound(ProgramServer.Session search, String q) throws Exception {
		// Reads the docs array under response in the index service's JSON answer.
		JsonArray docs = search.get("query?q=" + q).getAsJsonObject().getAsJsonObject("response").getAsJsonArray("docs");
		return docs.size() == 0 ? null : docs.get(0).getAsJsonObject().get("__id").getAsString();
	}

	@Test
	public void casesAreSearchedSortedPagedAndExportedWithTheirPopupMenuAndTheTimeoutScript() throws Exception {
		// A base-36 run marker, put into every description, confines the searches to this run's
		// rows.
		String run = Long.toString(System.nanoTime(), 36);
		// Thirty cases with ids run-00 to run-29; the first 26 are FRAUD and the last 4 AML, so a
		// FRAUD search finds exactly 26.
		for (int i = 0; i < 30; i++) {
			long key = db.queryForObject("select nextval('casemgmt.CASE_rk_seq')", Long.class);
			db.update("insert into casemgmt.CASE_LIVE (case_rk, case_id, case_type_cd, case_desc) values (?, ?, ?, ?)", key,
					String.format("%s-%02d", run, i), i < 26 ? "FRAUD" : "AML", "ring " + run);
			db.update("insert into casemgmt.CASE_X_USER_GROUP values (?, 'Ent Case Mgmt Users')", key);
		}
		EntityPagesTest.Browser user = new EntityPagesTest.Browser("caseuser");
		assertTrue(user.get("/Welcome.do").page.contains("CaseSearch.do\">Search Cases</a>"));
		user.get("/CaseSearch.do");
		assertTrue(user.page, user.page.contains("<label for='CASE.CASE_DESC'>Description:</label>") && user.page.contains("name:'CASE.CASE_ID'"));
		// the timeout leads to the sign-in service's page for a session that timed out
		Matcher timeout = Pattern.compile("window.location.href = '([^']*)'").matcher(user.page);
		assertTrue(user.page, timeout.find());
		// The URL sits in a JavaScript string literal and must be unescaped before it is checked.
		String url = StringEscapeUtils.unescapeJavaScript(timeout.group(1));
		assertTrue(url, url.contains("/SASEntCaseManagement/TimedOut.do?") && url.contains("_sasapp=Ent+Case+Mgmt+Mid-Tier+6.3.1"));

		user.get("/CaseSearch.do?command=search&CASE.CASE_DESC=" + run + "&CASE.CASE_TYPE_CD=FRAUD");
		// Pages hold 25 results: 26 hits give a first page of 1 to 25.
		assertTrue(user.page, user.page.contains("Results 1 to 25 of 26"));
		// start is zero-based: start=25 shows only result 26, which is run-25.
		user.get("/CaseSearch.do?command=page&start=25");
		assertTrue(user.page, user.page.contains("Results 26 to 26 of 26") && user.page.contains(run + "-25</a>"));
		// direction=1 sorts descending here: run-25, the highest FRAUD id, comes first, as group 3
		// below confirms.
		user.get("/CaseSearch.do?command=sort&column=CASE_ID&direction=1");
		assertTrue(user.page, user.page.contains("Results 1 to 25 of 26"));
		// Captures the first row's menu key, its case link and the case id shown as link text.
		Matcher link = Pattern.compile("command=menu&amp;key=(\\d+)\">[^<]*</a></td>\\s*<td><a href='([^']*)'>([^<]*)</a>").matcher(user.page);
		assertTrue(user.page, link.find());
		assertEquals(run + "-25", link.group(3));

		String menu = user.get("/CaseSearch.do?command=menu&key=" + link.group(1)).page;
		assertTrue(menu, menu.contains("View Case") && menu.contains("Case.do?key=" + link.group(1)));

		// The export link is read from the search page and HTML-unescaped (&amp;) before being
		// requested with the same session, so it exports the sorted search.
		Matcher export = Pattern.compile("id=\"export\" href=\"([^\"]*)\"").matcher(user.get("/CaseSearch.do").page);
		assertTrue(export.find());
		HttpResponse response = user.client.execute(new HttpGet(ProgramServer.appUrl("/" + StringEscapeUtils.unescapeHtml(export.group(1)))));
		assertEquals("attachment; filename=\"caseSearchResults.xlsx\"", response.getFirstHeader("Content-Disposition").getValue());
		try (Workbook workbook = new XSSFWorkbook(response.getEntity().getContent())) {
			Sheet sheet = workbook.getSheetAt(0);
			// getLastRowNum is zero-based: a header row plus 26 data rows gives 26.
			assertEquals(26, sheet.getLastRowNum());
			assertEquals("Case ID", sheet.getRow(0).getCell(0).getStringCellValue());
			// Row 1 is run-25 because the export keeps the descending sort; row 26 is the last
			// case.
			assertEquals(run + "-25", sheet.getRow(1).getCell(0).getStringCellValue());
			assertEquals("FRAUD", sheet.getRow(1).getCell(1).getStringCellValue());
			assertEquals("ring " + run, sheet.getRow(26).getCell(2).getStringCellValue());
		}
	}

	@Test
	public void eachGridExportedIntoAWorkbookGetsASheetNameThatExcelAllows() throws Exception {
		// The name holds ':' and '/', characters Excel does not allow in sheet names.
		BasicDataGrid grid = new BasicDataGrid(null, null);
		grid.setName("Cases: open/closed");
		ExcelGenerator generator = new ExcelGenerator();
		// The same grid is added twice to check that sheet names stay unique.
		generator.addGridDataSheet(null, grid, Collections.<Map<String, Object>>emptyList());
		generator.addGridDataSheet(null, grid, Collections.<Map<String, Object>>emptyList());
		// Each forbidden character becomes a space: ": " turns into two spaces and "/" into one;
		// the second sheet gets " (2)" appended.
		assertEquals("Cases  open closed", generator.getWorkbook().getSheetName(0));
		assertEquals("Cases  open closed (2)", generator.getWorkbook().getSheetName(1));
	}

	@Test
	public void incidentMenuOfTheIncidentSearchFollowsTheLock() throws Exception {
		EntityPagesTest.Browser supervisor = new EntityPagesTest.Browser("supervisor");
		// create returns the new incident's key; the supervisor holds its lock afterwards.
		long key = supervisor.create("/Incident.do", new String[] { "INCIDENT.INCIDENT_TYPE_CD", "ALERT" }, new String[] { "INCIDENT.INCIDENT_DESC", "menu" });
		EntityPagesTest.Browser user = new EntityPagesTest.Browser("caseuser");
		assertTrue(user.get("/Welcome.do").page.contains("IncidentSearch.do\">Search Incidents</a>"));
		user.get("/IncidentSearch.do?command=search&INCIDENT.INCIDENT_ID=" + key);
		assertTrue(user.page, user.page.contains("Results 1 to 1 of 1") && user.page.contains("IncidentSearch.do?command=menu&amp;key=" + key));
		// locked by the supervisor: the user may neither lock it nor force it open
		assertEquals(Arrays.asList("View Incident", "Edit Incident", "Reassign"), enabledMenuItems(user, key).subList(0, 3));
		// Once the supervisor unlocks, Lock becomes enabled for the user.
		supervisor.get("/Incident.do?command=unlock&key=" + key);
		assertEquals(Arrays.asList("View Incident", "Edit Incident", "Lock", "Reassign"), enabledMenuItems(user, key).subList(0, 4));
	}

	/** The labels of the enabled items of the incident's popup menu. */
	private static List<String> enabledMenuItems(EntityPagesTest.Browser user, long key) throws Exception {
		List<String> labels = new ArrayList<String>();
		// The menu answer is a JSON object whose items each have an enabled flag and a label.
		for (JsonElement item : new JsonParser().parse(user.get("/IncidentSearch.do?command=menu&key=" + key).page).getAsJsonObject().getAsJsonArray("items")) {
			if (item.getAsJsonObject().get("enabled").getAsBoolean()) {
				// String.valueOf gives the label's JSON text with its quotes, which replace
				// strips: "\"Lock\"" becomes Lock.
				labels.add(String.valueOf(item.getAsJsonObject().get("label")).replace("\"", ""));
			}
		}
		return labels;
	}

	/** Posts a new comment on the entity with a text file attached, as the comment form's upload does. */
	private static EntityPagesTest.Browser upload(EntityPagesTest.Browser user, String type, long key, String subject, String text,
			String fileName, String content) throws Exception {
		// The form token goes in the query string, since the multipart body carries only the
		// fields and the file.
		HttpPost upload = new HttpPost(ProgramServer.appUrl("/comments?_csrf=" + token(user)));
		// The fixed boundary B means no field value or file content may contain a line starting
		// with --B.
		upload.setHeader("Content-Type", "multipart/form-data; boundary=B");
		// The field parts come first, then the file part, then the closing --B-- marker.
		upload.setEntity(new StringEntity(part("objectType", type) + part("objectId", "" + key) + part("subject", subject)
				+ part("text", text) + "--B\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + fileName + "\"\r\n"
				+ "Content-Type: text/plain\r\n\r\n" + content + "\r\n--B--\r\n", StandardCharsets.UTF_8));
		return user.send(upload);
	}

	private static String part(String name, String value) {
		// One form-data part; the CRLF line ends and the blank line before the value are required
		// by the multipart format.
		return "--B\r\nContent-Disposition: form-data; name=\"" + name + "\"\r\n\r\n" + value + "\r\n";
	}

	/** The form token of the user's session. */
	private static String token(EntityPagesTest.Browser user) throws Exception {
		// (?s) lets .* span lines, so the whole page is replaced by the captured token; a page
		// with no token comes back unchanged.
		return user.get("/upload/reportConfigUpload.jsp").page.replaceAll("(?s).*_csrf=([^\"]*)\".*", "$1");
	}

	/** POSTs the fields to the comment servlet. */
	private static EntityPagesTest.Browser post(EntityPagesTest.Browser user, String... params) throws Exception {
		HttpPost post = new HttpPost(ProgramServer.appUrl("/comments?_csrf=" + token(user)));
		List<NameValuePair> pairs = new ArrayList<NameValuePair>();
		// Parameters alternate name and value; an odd count throws ArrayIndexOutOfBoundsException.
		for (int i = 0; i < params.length; i += 2) {
			pairs.add(new BasicNameValuePair(params[i], params[i + 1]));
		}
		post.setEntity(new UrlEncodedFormEntity(pairs, StandardCharsets.UTF_8));
		return user.send(post);
	}

	private static JsonArray threads(EntityPagesTest.Browser user, String type, long key) throws Exception {
		// Posting only objectType and objectId, with no action, asks for the threads as a JSON
		// array.
		return new JsonParser().parse(post(user, "objectType", type, "objectId", "" + key).page).getAsJsonArray();
	}

	/** POSTs a workflow callback as the user (HTTP Basic); returns the status. */
	static int callback(String user, String... params) throws Exception {
		// Each callback uses a fresh client with no session, so it authenticates by its header
		// alone.
		HttpPost post = new HttpPost(ProgramServer.appUrl("/workflow"));
		// The password is the user name again, e.g. trusted:trusted, Base64-encoded as Basic auth
		// requires.
		post.setHeader("Authorization", "Basic " + Base64.getEncoder().encodeToString((user + ":" + user).getBytes(StandardCharsets.UTF_8)));
		List<NameValuePair> pairs = new ArrayList<NameValuePair>();
		for (int i = 0; i < params.length; i += 2) {
			pairs.add(new BasicNameValuePair(params[i], params[i + 1]));
		}
		post.setEntity(new UrlEncodedFormEntity(pairs, StandardCharsets.UTF_8));
		try (CloseableHttpClient client = HttpClients.createDefault()) {
			// Only the status code is read; try-with-resources closes the client afterwards.
			return client.execute(post).getStatusLine().getStatusCode();
		}
	}
}
