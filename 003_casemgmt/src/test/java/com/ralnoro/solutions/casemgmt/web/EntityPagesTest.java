/*
 * Drives the application's entity pages over HTTP against a program server started once for the
 * class, and checks the results both in the returned HTML and through JDBC on the casemgmt
 * schema's _LIVE tables and lock table. Browser wraps a cookie-keeping HTTP client signed in as
 * one user and keeps only the last response, so calls chain in order. A page is fetched or created
 * first, then submit reposts that page's form. Before each test the service locators are pointed
 * at the started program's context; after the class they are pointed back at the test's own
 * context.
 */
package com.ralnoro.solutions.casemgmt.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ralnoro.siw.wkb.servlet.rest.ProgramServer;
import com.ralnoro.solutions.casemgmt.rest.service.ReportRestUtils;
import com.ralnoro.svcs.security.authentication.client.AuthenticationClient;
import com.ralnoro.workflow.framework.client.Task;
import com.ralnoro.workflow.framework.client.WorkflowEngine;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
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
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.client.LaxRedirectStrategy;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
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
 * The entity pages (Case.do, Incident.do, Report.do, EFiling.do) and the pages around them, driven
 * over HTTP in the started program by signed-in users, their results checked on the pages and in
 * the database.
 */
@RunWith(SpringJUnit4ClassRunner.class)
@ContextConfiguration(locations = "classpath*:spring/*-context.xml")
public class EntityPagesTest {

	/**
	 * Shared by all tests and created once in start, on the started program's own data source, so
	 * queries see what the pages stored.
	 */
	private static JdbcTemplate db;

	private static ApplicationContext testContext;

	@Autowired
	private ApplicationContext context;

	@BeforeClass
	public static void start() throws Exception {
		ProgramServer.start();
		db = new JdbcTemplate((DataSource) ProgramServer.bean("dataSource"));
	}

	/** The pages find the application's services again (a test context made after its start took the locators). */
	@Before
	public void keepTestContext() {
		// Set before every test, so it is in place whichever test runs last.
		testContext = context;
		ProgramServer.restoreServiceLocators(ProgramServer.context());
	}

	/** The tests after these find the services of their own context again (the web application set its own). */
	@AfterClass
	public static void restoreServiceLocators() {
		ProgramServer.restoreServiceLocators(testContext);
	}

	/** A browser of a signed-in user: the last page, its status and its messages. */
	static final class Browser {
		/**
		 * Carries the session cookies from sign-in. LaxRedirectStrategy also follows redirects
		 * after a POST, so page holds the page the redirect leads to.
		 */
		final CloseableHttpClient client;
		int status;
		String page;

		Browser(String user) throws Exception {
			AuthenticationClient logon = new AuthenticationClient(ProgramServer.appUrl("/login"));
			// The user id doubles as the password.
			logon.logon(user, user);
			client = HttpClients.custom().setDefaultCookieStore(logon.getCookieStore())
					.setRedirectStrategy(new LaxRedirectStrategy()).build();
		}

		Browser get(String path) throws Exception {
			// Returns this so a submit or messages call can follow on the fetched page.
			return send(new HttpGet(ProgramServer.appUrl(path)));
		}

		/** Posts the page's form with its fields, changed or added as name, value pairs. */
		Browser submit(String... changes) throws Exception {
			// Only the first form on the page is used. DOTALL lets its body span lines, and the
			// lazy group stops at the first </form>.
			Matcher form = Pattern.compile("<form[^>]*action=\"([^\"]*)\"(.*?)</form>", Pattern.DOTALL).matcher(page);
			assertTrue(page, form.find());
			Map<String, String> fields = new HashMap<String, String>();
			// Only <input> tags whose name comes before their value are collected, so fields such
			// as selects must be supplied through changes.
			Matcher input = Pattern.compile("<input[^>]*name=\"([^\"]*)\"[^>]*value=\"([^\"]*)\"").matcher(form.group(2));
			while (input.find()) {
				// When names repeat, the HashMap keeps the last value found.
				fields.put(StringEscapeUtils.unescapeHtml(input.group(1)), StringEscapeUtils.unescapeHtml(input.group(2)));
			}
			// Changes come in name, value pairs; for example ("CASE.CASE_DESC", "",
			// "CASE.PRIORITY_CD", "LOW") sets two fields. An odd count throws
			// ArrayIndexOutOfBoundsException.
			for (int i = 0; i < changes.length; i += 2) {
				fields.put(changes[i], changes[i + 1]);
			}
			List<NameValuePair> pairs = new ArrayList<NameValuePair>();
			for (Map.Entry<String, String> field : fields.entrySet()) {
				pairs.add(new BasicNameValuePair(field.getKey(), field.getValue()));
			}
			// The form action already starts with the application's context path, so that path is
			// cut from the base URL before the two are joined, avoiding a doubled path.
			HttpPost post = new HttpPost(ProgramServer.appUrl("").replaceFirst("/SASEntCaseManagement$", "")
					+ StringEscapeUtils.unescapeHtml(form.group(1)));
			post.setEntity(new UrlEncodedFormEntity(pairs, StandardCharsets.UTF_8));
			return send(post);
		}

		Browser send(HttpUriRequest request) throws Exception {
			HttpResponse response = client.execute(request);
			status = response.getStatusLine().getStatusCode();
			// Reading the whole body consumes the entity, which frees the connection for the
			// client's next request.
			page = EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8);
			return this;
		}

		String messages() {
			StringBuilder texts = new StringBuilder();
			// Each message paragraph's text is added with inner tags stripped and a newline after
			// it. A page without messages gives "", and tests compare against texts such as
			// "Description is required.\n".
			Matcher message = Pattern.compile("class=\"message [A-Z]+\">(.*)</p>").matcher(page);
			while (message.find()) {
				texts.append(message.group(1).replaceAll("<[^>]*>", "")).append('\n');
			}
			return texts.toString();
		}

		String field(String name) {
			// Needs the value right after the name with a single space between. The value is
			// returned still HTML-escaped, and null when the field is absent.
			Matcher input = Pattern.compile("name=\"" + Pattern.quote(name) + "\" value=\"([^\"]*)\"").matcher(page);
			return input.find() ? input.group(1) : null;
		}

		/** Creates an entity through its new-entity screen and its viewing screen; returns its key. */
		long create(String action, String[] newFields, String[] viewFields) throws Exception {
			get(action + "?command=newEntity").submit(newFields);
			// The first submit posts newFields on the new-entity screen and leads to the viewing
			// screen, where the entity is not stored yet.
			assertFalse("not stored yet, so not locked: " + messages(), messages().contains("locked"));
			// This second submit posts viewFields and stores the entity, giving it version 1.
			submit(viewFields);
			assertEquals(page, 200, status);
			// The key is read from the hidden "key" field; if that field is missing,
			// parseLong(null) throws NumberFormatException.
			return Long.parseLong(field("key"));
		}
	}

	private static Object column(String table, String column, long key) {
		// For example, column("CASE", "case_desc", 7) queries case_desc from casemgmt.CASE_LIVE
		// where CASE_rk is 7. A missing row, such as a deleted entity, gives null.
		List<Object> values = db.queryForList("select " + column + " from casemgmt." + table + "_LIVE where "
				+ table + "_rk = ?", Object.class, key);
		return values.isEmpty() ? null : values.get(0);
	}

	private static String lockUser(String entity, long key) {
		// Null means the entity holds no lock.
		List<String> users = db.queryForList("select lock_user_id from casemgmt.ECM_ENTITY_LOCK where entity_rk = ? "
				+ "and entity_nm = ?", String.class, key, entity);
		return users.isEmpty() ? null : users.get(0);
	}

	@Test
	public void caseIsCreatedSavedCheckedPrintedAndDebugged() throws Exception {
		Browser user = new Browser("caseuser");
		long key = user.create("/Case.do", new String[] { "CASE.CASE_TYPE_CD", "FRAUD", "CASE.CASE_DESC", "card fraud" },
				new String[] { "CASE.PRIORITY_CD", "HIGH" });
		assertTrue(user.messages(), user.messages().contains("Case " + key + " has been saved."));
		assertEquals("card fraud", column("CASE", "case_desc", key));
		// The creating user becomes the case's investigator.
		assertEquals("caseuser", column("CASE", "investigator_user_id", key));

		// The whole save is refused, so the valid LOW priority sent with the blank description is
		// not stored either.
		user.submit("CASE.CASE_DESC", "", "CASE.PRIORITY_CD", "LOW");
		assertEquals("Description is required.\n", user.messages());
		assertEquals("HIGH", column("CASE", "priority_cd", key));

		user.get("/Case.do?command=print&key=" + key);
		// The print view shows the values but has no text inputs.
		assertTrue(user.page.contains("card fraud") && !user.page.contains("<input type=\"text\""));
		user.get("/Case.do?command=debug&key=" + key);
		assertTrue(user.page, user.page.contains("<th>CASE.PRIORITY_CD</th><td>HIGH</td>"));
	}

	@Test
	public void caseLocksWhenEditedAndIsUnlockedOrForcedOpen() throws Exception {
		Browser user = new Browser("caseuser");
		long key = user.create("/Case.do", new String[] { "CASE.CASE_TYPE_CD", "AML" }, new String[] { "CASE.CASE_DESC", "locks" });
		// Creating leaves the case locked by its creator, so it is unlocked first to show that
		// opening it for editing takes the lock.
		user.get("/Case.do?command=unlock&key=" + key);
		assertNull(lockUser("CASE", key));
		user.get("/Case.do?viewMode=EDITABLE&key=" + key);
		assertTrue(user.messages(), user.messages().contains("is now locked by you"));
		assertEquals("caseuser", lockUser("CASE", key));

		Browser supervisor = new Browser("supervisor");
		// Another user opening the locked case gets the lock message and a read-only page.
		supervisor.get("/Case.do?viewMode=EDITABLE&key=" + key);
		assertTrue(supervisor.messages(), supervisor.messages().contains("Case " + key + " is locked by Casey Worker."));
		assertFalse(supervisor.page.contains("<input type=\"text\""));
		// forceUnlock lets this user release a lock held by someone else.
		supervisor.get("/Case.do?command=forceUnlock&key=" + key);
		assertNull(lockUser("CASE", key));

		user.get("/Case.do?command=lock&key=" + key);
		// The lock command returns to the welcome page instead of the case page.
		assertTrue(user.page.contains("id=\"welcome\"") && user.messages().contains("is now locked by you"));
		assertEquals("caseuser", lockUser("CASE", key));
		user.get("/Case.do?command=unlock&key=" + key);
		assertTrue(user.messages(), user.messages().contains("has been unlocked"));
		assertNull(lockUser("CASE", key));
	}

	@Test
	public void caseIsReassignedByItsInvestigatorOnly() throws Exception {
		Browser user = new Browser("caseuser");
		long key = user.create("/Case.do", new String[] { "CASE.CASE_TYPE_CD", "AML" }, new String[] { "CASE.CASE_DESC", "move" });
		user.get("/Case.do?command=viewReassign&key=" + key);
		assertTrue(user.page.contains("<option value=\"supervisor\">Sam Supervisor</option>"));
		user.submit();
		// Submitting without choosing a user is refused with this message.
		assertEquals("Select the user to assign the case to.\n", user.messages());
		user.get("/Case.do?command=viewReassign&key=" + key).submit("userId", "supervisor");
		assertTrue(user.messages(), user.messages().contains("Case " + key + " is now assigned to Sam Supervisor."));
		assertEquals("supervisor", column("CASE", "investigator_user_id", key));
		// Once the case is reassigned, its former investigator is refused both the reassign screen
		// and a direct reassign.
		assertEquals(403, user.get("/Case.do?command=viewReassign&key=" + key).status);
		assertEquals(403, user.get("/Case.do?command=reassign&userId=caseuser&key=" + key).status);
		// the case is shown to him read-only, and a post from that view changes nothing
		assertFalse(user.get("/Case.do?viewMode=EDITABLE&key=" + key).page.contains("<button type=\"submit\">Save"));
		user.submit("CASE.CASE_DESC", "changed");
		assertEquals("move", column("CASE", "case_desc", key));
		// Version 1 is the one create left, so the post from the read-only view stored nothing.
		assertEquals(1L, ((Number) column("CASE", "version_no", key)).longValue());
	}

	@Test
	public void caseOpenedForAnIncidentGetsTheIncidentWhenSaved() throws Exception {
		Browser user = new Browser("caseuser");
		long incident = user.create("/Incident.do", new String[] { "INCIDENT.INCIDENT_TYPE_CD", "THEFT" },
				new String[] { "INCIDENT.INCIDENT_DESC", "for a case" });
		// forIncidentKey ties the new case to the incident before the case is stored.
		user.get("/Case.do?command=newEntity&forIncidentKey=" + incident).submit("CASE.CASE_TYPE_CD", "FRAUD");
		assertTrue(user.messages(), user.messages().contains("Enter the new case for incident " + incident + "."));
		// a refused save keeps the incident given to the case
		user.submit("CASE.CASE_DESC", "");
		assertTrue(user.messages(), user.messages().startsWith("Description is required.\n"));
		// Blank fields fail validation, so the corrected description makes this save succeed and
		// yield the new case's key.
		long key = Long.parseLong(user.submit("CASE.CASE_DESC", "of the incident").field("key"));
		assertTrue(user.messages(), user.messages().contains("This case was created for incident " + incident + "."));
		// The case was stored, and the incident now points at it.
		assertEquals(key, ((Number) column("INCIDENT", "case_rk", incident)).longValue());
	}

	@Test
	public void reportScreenShowsItsCaseSuspectEFileWorkflowCommentsAndHistory() throws Exception {
		Browser user = new Browser("caseuser");
		long caseKey = user.create("/Case.do", new String[] { "CASE.CASE_TYPE_CD", "AML" }, new String[] { "CASE.CASE_DESC", "reported" });
		// The party id is built as "P-" followed by its own key through currval in the same
		// statement, and returning hands that key back.
		long party = db.queryForObject("insert into casemgmt.PARTY_LIVE (party_rk, party_id, party_full_nm) values "
				+ "(nextval('casemgmt.party_rk_seq'), 'P-' || currval('casemgmt.party_rk_seq'), 'Ann Smith') returning party_rk", Long.class);
		db.update("insert into casemgmt.PARTY_X_USER_GROUP values (?, 'Ent Case Mgmt Users')", party);
		db.update("insert into casemgmt.CASE_X_PARTY values (?, ?, 'SUBJ', null)", caseKey, party);
		long efile = user.create("/EFiling.do", new String[] { "EFILE.EFILE_TYPE_CD", "SAR" }, new String[] { "EFILE.EFILE_DESC", "batch" });
		// The report's parent is the case created above.
		long key = user.create("/Report.do", new String[] { "RR.RR_TYPE_CD", "SAR", "RR.PARENT_OBJECT_NM", "CASE", "RR.PARENT_OBJECT_RK",
				"" + caseKey }, new String[] { "RR.SOURCE_SYSTEM_CD", "BANK" });
		// opened for editing, its workflow took the opening transition; the workflow operand of the next activity is shown
		assertTrue(user.page, user.page.contains("<tr><td>Prepare the report</td><td></td></tr>\n<tr><td>Open the report</td><td>Casey Worker</td></tr>"));
		assertTrue(user.page, user.page.contains("Days to file</label></th><td>30.0</td>"));
		assertTrue(user.page, user.page.contains("objectType=CASE&amp;readOnly=false&amp;popup=false&amp;key=" + caseKey + "\">" + caseKey + "</a>"));

		// The suspect and the e-file are select choices, so they are supplied as changes.
		user.submit("X_SUSPECT.X_SUSPECT_RK", "" + party, "RR.EFILE_RK", "" + efile);
		assertTrue(user.page, user.page.contains("<option value=\"" + party + "\" selected>P-" + party + " Ann Smith</option>"));
		assertTrue(user.page, user.page.contains("objectType=EFILE&amp;readOnly=false&amp;popup=false&amp;key=" + efile + "\">" + efile + "</a>"));
		// a comment posted on its own (as the Add Comment button does) is shown, and recorded with the user's name
		HttpPost comment = new HttpPost(ProgramServer.appUrl("/comments"));
		comment.setEntity(new UrlEncodedFormEntity(Arrays.asList(new BasicNameValuePair("_csrf", user.field("_csrf")),
				new BasicNameValuePair("objectType", "4"), new BasicNameValuePair("objectId", "" + key),
				new BasicNameValuePair("subject", "Bank call"), new BasicNameValuePair("text", "Confirmed"), new BasicNameValuePair("action", "new"))));
		assertEquals(200, user.send(comment).status);
		user.get("/Report.do?viewMode=EDITABLE&key=" + key);
		assertTrue(user.page, user.page.contains("<h4>Bank call</h4><p class=\"comment\"><span class=\"author\">Casey Worker</span>: Confirmed</p>"));
		assertTrue(user.page, user.page.contains("<td>Bank call - Confirmed</td><td>Casey Worker</td>"));

		// once prepared, filing is the supervisor's: the report is his to edit, shown read-only to the user
		WorkflowEngine engine = (WorkflowEngine) ProgramServer.bean("workflowEngine");
		// The report's workflow is found under "RR:" plus its key, and its first started task is
		// completed with the "prepared" transition as caseuser.
		Task prepare = engine.getStartedTasks(engine.getWorkflows("RR:" + key).get(0)).get(0);
		engine.completeTask(prepare, "prepared", "caseuser");
		user.get("/Report.do?viewMode=EDITABLE&key=" + key);
		assertTrue(user.page, user.page.contains("<tr><td>File the report</td><td></td></tr>\n<tr><td>Open the report</td><td>Casey Worker</td></tr>\n"
				+ "<tr><td>Prepare the report</td><td>Casey Worker</td></tr>"));
		// Once prepared, the report is read-only to caseuser, so no Save button is shown.
		assertFalse(user.page.contains("<button type=\"submit\">Save"));
	}

	@Test
	public void incidentIsCreatedReassignedAndDeleted() throws Exception {
		Browser user = new Browser("caseuser");
		long key = user.create("/Incident.do", new String[] { "INCIDENT.INCIDENT_TYPE_CD", "THEFT" },
				new String[] { "INCIDENT.INCIDENT_DESC", "stolen card" });
		assertEquals("stolen card", column("INCIDENT", "incident_desc", key));
		user.get("/Incident.do?command=viewReassign&key=" + key).submit("userId", "supervisor");
		assertEquals("supervisor", column("INCIDENT", "investigator_user_id", key));
		// A GET with the delete command removes the incident's row, so column yields null below.
		user.get("/Incident.do?command=delete&key=" + key);
		assertTrue(user.messages(), user.messages().contains("The incident has been deleted."));
		assertNull(column("INCIDENT", "incident_rk", key));
		// a refused new incident posted to the bare action finds no trail: its return link leads nowhere
		user.get("/Incident.do?command=newEntity").page = user.page.replaceFirst("action=\"/SASEntCaseManagement/Incident.do[^\"]*\"",
				"action=\"/SASEntCaseManagement/Incident.do\"");
		assertTrue(user.page, user.submit("INCIDENT.INCIDENT_TYPE_CD", "").messages().contains("Type is required."));
		// With no trail to return to, the Return link goes nowhere.
		assertTrue(user.page, user.page.contains("<a href=\"#\">Return</a>"));
	}

	@Test
	public void newIncidentOpenedFromACaseOffersTheReturnToTheCase() throws Exception {
		Browser user = new Browser("caseuser");
		long key = user.create("/Case.do", new String[] { "CASE.CASE_TYPE_CD", "AML" }, new String[] { "CASE.CASE_DESC", "came from" });
		// saving the case with a redirect to a new incident leaves the case on the trail
		user.get("/Case.do?viewMode=EDITABLE&key=" + key).submit("redirectURL", "/SASEntCaseManagement/Incident.do?command=newEntity");
		assertTrue(user.page, user.page.contains("INCIDENT.INCIDENT_TYPE_CD") && user.page.contains(">Return to Case</a>"));
		// a refused post of the new incident (no query string) still offers the return
		assertTrue(user.page, user.submit("INCIDENT.INCIDENT_TYPE_CD", "").messages().contains("Type is required."));
		// The link text may put its quotes as &#39;, so both forms are accepted around the
		// breadcrumb URL.
		Matcher link = Pattern.compile("<a href=\"javascript:[^\"]*Breadcrumb\\.remove\\((?:'|&#39;)([^\"]*?)(?:'|&#39;)\\);[^\"]*\">([^<]*)</a>")
				.matcher(user.page);
		assertTrue(user.page, link.find());
		assertEquals("Return to Case", link.group(2));
		// The URL is HTML-unescaped and its JavaScript-escaped quotes are restored before it is
		// requested.
		String url = StringEscapeUtils.unescapeHtml(link.group(1)).replace("\\'", "'");
		assertTrue(url, url.contains("/SASEntCaseManagement/Case.do?") && url.contains("key=" + key) && url.endsWith("&fromReturnButton=true"));
		user.send(new HttpGet(url));
		assertEquals(200, user.status);
		// Following the link reopens the case with its stored values.
		assertEquals(Long.toString(key), user.field("key"));
		assertEquals("came from", user.field("CASE.CASE_DESC"));
	}

	@Test
	public void reportIsCreatedAndCorrectedOnce() throws Exception {
		Browser user = new Browser("caseuser");
		long key = user.create("/Report.do", new String[] { "RR.RR_TYPE_CD", "SAR" }, new String[] { "RR.SOURCE_SYSTEM_CD", "BANK" });
		assertEquals("caseuser", column("RR", "create_user_id", key));
		// The BANK2 save and the commit each add a version to create's version 1, giving version
		// 3.
		user.submit("RR.SOURCE_SYSTEM_CD", "BANK2").submit("command", "commit", "RR.SOURCE_SYSTEM_CD", "BANK");
		assertEquals(user.messages(), 200, user.status);
		assertEquals(3L, ((Number) column("RR", "version_no", key)).longValue());
		assertEquals("BANK", column("RR", "source_system_cd", key));
		// corrected from the report's page: the correction is a new report, the original stays as it was
		user.get("/Report.do?viewMode=EDITABLE&key=" + key).submit("command", "correct");
		// The correction gets a key of its own, read from the page it opens on.
		long correction = Long.parseLong(user.field("key"));
		assertEquals(Boolean.FALSE, column("RR", "correction_flg", key));
		// The correction points back at the original through prev_rr_rk.
		assertEquals(key, ((Number) column("RR", "prev_rr_rk", correction)).longValue());
		user.submit("RR.SOURCE_SYSTEM_CD", "FIX");
		assertEquals(Boolean.TRUE, column("RR", "correction_flg", correction));
		assertEquals("FIX", column("RR", "source_system_cd", correction));
		user.get("/Report.do?command=correct&key=" + key);
		// A report takes one correction only; a second request names the existing one.
		assertTrue(user.messages(), user.messages().contains("already has a correction, report " + correction));
		user.get("/Report.do?command=newEntity&type=SAR&RR.PARENT_OBJECT_RK=1&RR.PARENT_OBJECT_NM=PARTY");
		// PARTY is not a valid parent type. The messages are unescaped because the apostrophe
		// arrives as an HTML entity.
		assertTrue(user.page, StringEscapeUtils.unescapeHtml(user.messages()).contains("The type of the report's parent entity is not valid."));
	}

	@Test
	public void eFileScreenShowsItsReportsAndGeneratesTheEFile() throws Exception {
		Browser user = new Browser("caseuser");
		long key = user.create("/EFiling.do", new String[] { "EFILE.EFILE_TYPE_CD", "SAR" }, new String[] { "EFILE.EFILE_DESC", "batch" });
		assertEquals("batch", column("EFILE", "efile_desc", key));
		user.submit("generateEFile", "true");
		assertEquals(200, user.status);
		// An e-file without reports is refused with this message.
		assertEquals("The e-file has no reports to generate.\n", user.messages());

		long report = user.create("/Report.do", new String[] { "RR.RR_TYPE_CD", "SAR" }, new String[] { "RR.SOURCE_SYSTEM_CD", "BANK",
				"RR.EFILE_RK", "" + key });
		user.get("/EFiling.do?viewMode=EDITABLE&key=" + key);
		assertTrue(user.page, user.page.contains("key=" + report + "\">" + report + "</a></td><td></td><td>No</td></tr>"));
		assertTrue(user.page, user.page.contains("value=\"0\"/></td><td>" + report + "</td></tr>"));
		assertTrue(user.page, user.page.contains("<tr><td>New</td></tr>\n<tr><td>Generated</td></tr>\n<tr><td>Submitted</td></tr>"));
		user.submit("generateEFile", "true");
		// With one report in it, generating succeeds and the status is stored.
		assertEquals("GENERATED", column("EFILE", "efile_status_cd", key));
		assertTrue(user.page, user.page.contains(">GENERATED (1 of at most"));
	}

	@Test
	public void welcomeErrorLogoffAndNoAccessPages() throws Exception {
		Browser user = new Browser("caseuser");
		// the page may be framed as the metadata setting says (AppFilter), not as the sign-in's default
		HttpResponse framed = user.client.execute(new HttpGet(ProgramServer.appUrl("/Welcome.do")));
		// Consuming the entity releases the connection before the client's next request.
		EntityUtils.consume(framed.getEntity());
		assertEquals("SAMEORIGIN", framed.getHeaders("X-Frame-Options")[0].getValue());
		assertTrue(user.get("/Welcome.do").page.contains("Case.do?command=newEntity\">New Case</a>"));
		assertTrue(user.get("/Error.do").page.contains("An error occurred"));
		// An unknown object type is answered with 404.
		assertEquals(404, user.get("/ViewObject.do?objectType=NOTHING&key=1").status);
		// the sign-off releases the locks of the session's trail (a case left for another page), not those of the user's other sessions
		long left = user.create("/Case.do", new String[] { "CASE.CASE_TYPE_CD", "AML" }, new String[] { "CASE.CASE_DESC", "left" });
		// Leaving for the welcome page through redirectURL keeps the case on the session's trail,
		// still locked.
		user.submit("redirectURL", "/SASEntCaseManagement/Welcome.do");
		// A second Browser is a separate session of the same user, whose lock the sign-off below
		// must leave alone.
		long kept = new Browser("caseuser").create("/Case.do", new String[] { "CASE.CASE_TYPE_CD", "AML" }, new String[] { "CASE.CASE_DESC", "kept" });
		assertEquals("caseuser", lockUser("CASE", left));
		assertTrue(user.get("/Logoff").page.contains("You have signed off."));
		assertNull(lockUser("CASE", left));
		assertEquals("caseuser", lockUser("CASE", kept));
		// After signing off, the application serves the sign-in form.
		assertTrue("signed out", user.get("/Welcome.do").page.contains("name=\"username\""));
		Browser outsider = new Browser("outsider");
		outsider.get("/Welcome.do");
		// A signed-in user without access to the application gets 403 and a page offering the
		// sign-off.
		assertEquals(403, outsider.status);
		assertTrue(outsider.page.contains("You are not a user of this application.") && outsider.page.contains(">Sign off</a>"));
	}

	@Test
	public void uploadFormsCheckTheFile() throws Exception {
		Browser user = new Browser("caseuser");
		// Null content sends a part named "other", so the request carries no file part.
		assertEquals("Select a file to upload.\n", upload(user, "/ReportConfigUpload.do", null).messages());
		assertEquals("The file is not a valid report configuration.\n", upload(user, "/ReportConfigUpload.do", "<report>").messages());
		try {
			// The refused file must not have been kept, so the reader throws.
			ReportRestUtils.getReportConfigData("config.xml");
			fail("a refused report configuration was kept");
		} catch (Exception expected) {
			assertEquals("No report configuration was found.", expected.getMessage());
		}
		// an accepted one is kept for the report configuration reader
		assertTrue(upload(user, "/ReportConfigUpload.do", "<config><subject_data><data_source><value>PARTY_LIVE</value></data_source>"
				+ "</subject_data></config>").page.contains("The file was accepted: config.xml"));
		Map<?, ?> subject = (Map<?, ?>) ReportRestUtils.getReportConfigData("config.xml").get("subject_data");
		// The reader stores the value element's text under the key data_source.
		assertEquals("PARTY_LIVE", ((Map<?, ?>) subject.get("data_source")).get("data_source"));
		assertEquals("The file is not a valid search configuration.\n", upload(user, "/SearchConfigUpload.do",
				"<!DOCTYPE x><x/>").messages());
		assertTrue(upload(user, "/SearchConfigUpload.do", "<search/>").page.contains("The file was accepted: config.xml"));
	}

	private static Browser upload(Browser user, String path, String content) throws Exception {
		// The upload page is fetched only to read a CSRF token from it.
		user.get("/upload/reportConfigUpload.jsp");
		// The greedy leading .* takes the last _csrf value on the page. A page without one comes
		// back whole.
		String token = user.page.replaceAll("(?s).*_csrf=([^\"]*)\".*", "$1");
		// The token goes in the query string because the multipart body below is written by hand.
		HttpPost post = new HttpPost(ProgramServer.appUrl(path + "?_csrf=" + token));
		String part = content == null ? "Content-Disposition: form-data; name=\"other\"\r\n\r\nx"
				: "Content-Disposition: form-data; name=\"file\"; filename=\"config.xml\"\r\nContent-Type: text/xml\r\n\r\n" + content;
		post.setHeader("Content-Type", "multipart/form-data; boundary=B");
		// The body uses "B" as its boundary, with CRLF line ends and a closing "--B--".
		post.setEntity(new StringEntity("--B\r\n" + part + "\r\n--B--\r\n", StandardCharsets.UTF_8));
		return user.send(post);
	}
}
