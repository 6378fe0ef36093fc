/*
 * Runs each endpoint of the index service over HTTP against the started program, as a signed-in
 * user. One session, opened once before the tests, is shared by every test. Each test that writes
 * to the index calls clearindex first, so counts do not depend on test order. Data sources are
 * served from ProgramServer.DATA, keyed by path, and a bulk load follows each page's next link.
 */
package com.ralnoro.siw.wkb.servlet.rest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.ralnoro.siw.wkb.servlet.rest.ProgramServer.Session;
import com.ralnoro.svcs.attachments.client.Attachment;
import com.ralnoro.svcs.comments.client.Comment;
import com.ralnoro.svcs.comments.client.CommentServiceInterface;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Every endpoint of the index service, over HTTP in the started program, behind the sign-in.
 */
public class IndexRestServiceTest {

	/**
	 * Signed in once in startProgram. The Session keeps the last response, which tests read
	 * through status() and response.
	 */
	private static Session caseuser;

	@BeforeClass
	public static void startProgram() throws Exception {
		ProgramServer.start();
		caseuser = ProgramServer.signIn("caseuser", "caseuser");
	}

	/**
	 * Builds one data-source item. For example, item("case", 2, "Stolen car",
	 * "2015-01-02T10:00:00Z", "Ent Case Mgmt Users") gives a case with key 2 in that one group.
	 * The strings are pasted in unescaped, so they must hold no quote or backslash.
	 */
	private static String item(String type, int key, String title, String createDate, String group) {
		return "{\"entityType\":\"" + type + "\",\"key\":" + key + ",\"title\":\"" + title + "\",\"createDate\":\"" + createDate
				+ "\",\"groups\":[\"" + group + "\"]}";
	}

	/**
	 * clearindex, showindexinfo, bulkload and bulkloadall put the values checked here in the
	 * second entry of objectList. The tests of addupdate, addreplace and forcecommit read the
	 * first entry instead.
	 */
	private static JsonObject result(JsonElement response) {
		return response.getAsJsonObject().getAsJsonArray("objectList").get(1).getAsJsonObject();
	}

	@Test
	public void signInIsRequired() throws Exception {
		// Null credentials give a session that never signed in: its get returns null and the
		// status is 401.
		Session nobody = ProgramServer.signIn(null, null);
		assertNull(nobody.get("config"));
		assertEquals(401, nobody.status());
	}

	@Test
	public void configAndConfigXml() throws Exception {
		JsonObject config = caseuser.get("config.json").getAsJsonObject();
		assertEquals("solr", config.getAsJsonObject("search_engine").get("type").getAsString());
		// Index 2 relies on Attachments being the third document type in the configuration.
		JsonObject attachments = config.getAsJsonArray("document_types").get(2).getAsJsonObject();
		assertEquals("Attachments", attachments.get("document_type_name").getAsString());
		// defaults of the data source and of a field without name_out
		JsonObject dataSource = attachments.getAsJsonArray("data_sources").get(0).getAsJsonObject();
		assertEquals("com.ralnoro.fcs.search.HttpRestFetcher", dataSource.get("fetcher_class").getAsString());
		assertEquals("items", dataSource.get("items_property").getAsString());
		assertEquals("attachmentId", attachments.getAsJsonArray("fields").get(0).getAsJsonObject().get("name_out").getAsString());

		// configxml answers an object whose file_0 holds the configuration as XML text.
		String xml = caseuser.get("configxml").getAsJsonObject().get("file_0").getAsString();
		assertTrue(xml.contains("<document_type_name>Cases</document_type_name>"));
	}

	@Test
	public void addUpdateForceCommitQueryAndShowIndexInfo() throws Exception {
		assertTrue(result(caseuser.get("clearindex")).get("clearIndex success").getAsBoolean());
		// Sends three cases and one item of an unknown entity type. The dates come in two forms:
		// with milliseconds and a -0400 offset, and in UTC with Z.
		JsonObject added = caseuser.post("addupdate", "{\"items\":[" + item("case", 1, "Stolen bicycle", "2014-10-10T16:30:22.374-0400", "Ent Case Mgmt Users")
				+ "," + item("case", 2, "Stolen car", "2015-01-02T10:00:00Z", "Ent Case Mgmt Users")
				+ "," + item("case", 3, "Stolen boat", "2016-01-02T10:00:00Z", "Other Users")
				+ ",{\"entityType\":\"unknown\",\"key\":4}]}").getAsJsonObject().getAsJsonArray("objectList").get(0).getAsJsonObject();
		assertEquals(3, added.get("number of items indexed").getAsInt());
		// The unknown item is counted apart and is not indexed, so only 3 are indexed.
		assertEquals(1, added.get("number of items without a matching document type").getAsInt());
		JsonObject committed = caseuser.get("forcecommit").getAsJsonObject().getAsJsonArray("objectList").get(0).getAsJsonObject();
		assertTrue(committed.get("forceCommit success").getAsBoolean());

		// the newest of the caller's group first, one row
		JsonObject found = caseuser.get("query?q=stolen", "Range", "items=0-0", "Sort", "createDate").getAsJsonObject();
		// Range items=0-0 asks for the first row only. The total is 2 because case 3 is in Other
		// Users, not the caller's group. Sorting by createDate puts case_2 (2015-01-02) before
		// case_1 (2014-10-10).
		assertEquals("items 0-0/2", caseuser.response.getFirstHeader("Content-Range").getValue());
		JsonArray docs = found.getAsJsonObject("response").getAsJsonArray("docs");
		assertEquals(1, docs.size());
		assertEquals("case_2", docs.get(0).getAsJsonObject().get("__id").getAsString());
		// the Sort header is taken in any case
		caseuser.get("query?q=stolen", "Sort", "Relevance");
		assertEquals(200, caseuser.status());
		// Without a Range header both rows come back, as items 0-1/2.
		assertEquals("items 0-1/2", caseuser.response.getFirstHeader("Content-Range").getValue());

		Session outsider = ProgramServer.signIn("outsider", "outsider");
		JsonObject outsiders = outsider.get("query?q=stolen").getAsJsonObject().getAsJsonObject("response");
		// The outsider sees only case_3, the one item of the Other Users group.
		assertEquals(1, outsiders.get("numFound").getAsInt());
		assertEquals("case_3", outsiders.getAsJsonArray("docs").get(0).getAsJsonObject().get("__id").getAsString());

		JsonObject info = result(caseuser.get("showindexinfo"));
		// These counts include case 3, so showindexinfo counts every document, whatever the
		// caller's groups.
		assertEquals(3, info.getAsJsonObject("document counts by type").get("Cases").getAsLong());
		assertEquals(3, info.get("document count").getAsLong());
	}

	@Test
	public void addReplaceReplacesTheDocumentsOfItsItemsOnly() throws Exception {
		caseuser.get("clearindex");
		caseuser.post("addupdate", "[" + item("case", 1, "First", "2014-10-10T16:30:22Z", "Ent Case Mgmt Users")
				+ "," + item("case", 2, "Second", "2014-10-10T16:30:22Z", "Ent Case Mgmt Users") + "]");
		// Case 2 is replaced and case 5 is new. Case 1 is not in this request and stays, so the
		// index ends with 3 cases.
		JsonObject replaced = caseuser.post("addreplace", "[" + item("case", 2, "Second again", "2014-10-10T16:30:22Z", "Ent Case Mgmt Users")
				+ "," + item("case", 5, "Third", "2014-10-10T16:30:22Z", "Ent Case Mgmt Users") + "]")
				.getAsJsonObject().getAsJsonArray("objectList").get(0).getAsJsonObject();
		assertEquals(2, replaced.get("number of items indexed").getAsInt());
		caseuser.get("forcecommit");
		assertEquals(3, caseuser.count("Cases"));
		// Only one document matches Second, so the old Second document was replaced and not kept
		// beside Second again.
		assertEquals(1, caseuser.get("query?q=Second").getAsJsonObject().getAsJsonObject("response").get("numFound").getAsInt());
	}

	@Test
	public void aBulkLoadShowsAsRunningUntilItsLastPageIsIndexed() throws Exception {
		// Holds back the slow source's answer for the second page, so the task stays running while
		// the first status is read.
		CountDownLatch lastPage = new CountDownLatch(1);
		// Port 0 lets the system pick a free port on loopback; the next link reads the port back.
		HttpServer slowSource = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		slowSource.createContext("/", exchange -> {
			try {
				lastPage.await(30, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			// A page with no items and no links ends the load.
			byte[] body = "{\"items\":[]}".getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		slowSource.start();
		try {
			ProgramServer.DATA.put("/cases", ("{\"items\":[" + item("case", 11, "Slow", "2014-10-10T16:30:22Z", "Ent Case Mgmt Users")
					+ "],\"links\":[{\"rel\":\"next\",\"href\":\"http://127.0.0.1:" + slowSource.getAddress().getPort() + "/next\"}]}")
					.getBytes(StandardCharsets.UTF_8));
			caseuser.get("clearindex");
			// Only submits the background task; the status is then polled.
			caseuser.get("Cases/bulkload");
			assertEquals("running", awaitStatus("running"));
			lastPage.countDown();
			assertEquals("finished", awaitStatus("finished"));
		} finally {
			// Released again here so that a failed assertion does not leave the handler waiting up
			// to 30 s.
			lastPage.countDown();
			slowSource.stop(0);
		}
	}

	/** The status that showindexinfo shows for the task of the Cases' data source, once it is the given one or after 30 s. */
	private static String awaitStatus(String expected) throws Exception {
		String status = null;
		// Polls at most 60 times, 500 ms apart, which is about 30 s. It returns the last status
		// seen, or null if no Cases task appeared. With several Cases tasks, the last one listed
		// wins.
		for (int i = 0; i < 60 && !expected.equals(status); i++) {
			Thread.sleep(500);
			for (JsonElement task : result(caseuser.get("showindexinfo")).getAsJsonArray("background tasks")) {
				if ("Cases".equals(task.getAsJsonObject().get("document_type_name").getAsString())) {
					status = task.getAsJsonObject().get("status").getAsString();
				}
			}
		}
		return status;
	}

	@Test
	public void bulkLoadAndBulkLoadAllFromTheDataSources() throws Exception {
		// an attachment on a comment of case 5, as the comment service keeps it
		Attachment attachment = new Attachment();
		attachment.setName("note.txt");
		attachment.setType("1");
		attachment.setContents("The suspect drove a purple tractor.".getBytes(StandardCharsets.UTF_8));
		Comment comment = new Comment();
		comment.setObjectType(1);
		comment.setObjectId("5");
		comment.addAttachment(attachment);
		((CommentServiceInterface) ProgramServer.bean("commentService")).create(comment);

		// The first Cases page links to /cases-2, so a bulk load of Cases yields 3 cases across
		// two pages.
		ProgramServer.DATA.put("/cases", ("{\"items\":[" + item("case", 1, "Stolen bicycle", "2014-10-10T16:30:22Z", "Ent Case Mgmt Users")
				+ "," + item("case", 2, "Stolen car", "2014-10-10T16:30:22Z", "Ent Case Mgmt Users") + "],\"links\":[{\"rel\":\"next\",\"href\":\""
				+ ProgramServer.dataUrl("/cases-2") + "\"}]}").getBytes(StandardCharsets.UTF_8));
		ProgramServer.DATA.put("/cases-2", ("{\"items\":[" + item("case", 3, "Stolen boat", "2014-10-10T16:30:22Z", "Ent Case Mgmt Users")
				+ "]}").getBytes(StandardCharsets.UTF_8));
		ProgramServer.DATA.put("/incidents", ("{\"items\":[" + item("incident", 7, "Stolen phone", "2014-10-10T16:30:22Z", "Ent Case Mgmt Users")
				+ "]}").getBytes(StandardCharsets.UTF_8));
		// The attachment's id, read after the comment is created, ties this item both to the
		// stored attachment and to the expected __id.
		ProgramServer.DATA.put("/attachments", ("{\"items\":[{\"entityType\":\"attachment\",\"attachmentId\":" + attachment.getId()
				+ ",\"parent_entityTypeID\":1,\"parent_key\":5,\"parent_groups\":[\"Ent Case Mgmt Users\"]}]}").getBytes(StandardCharsets.UTF_8));

		caseuser.get("clearindex");
		JsonObject submitted = result(caseuser.get("Cases/bulkload"));
		assertTrue(submitted.get("bulk load task submitted").getAsBoolean());
		assertEquals(3, caseuser.awaitCount("Cases", 3));
		// A bulk load of Cases leaves the Incidents data source untouched.
		assertEquals(0, caseuser.count("Incidents"));

		// bulkloadall also loads the Incidents and Attachments sources. awaitCount waits until
		// each count is reached, because the loads run in the background.
		assertTrue(result(caseuser.get("bulkloadall")).get("bulkLoadAll success").getAsBoolean());
		assertEquals(1, caseuser.awaitCount("Attachments", 1));
		assertEquals(1, caseuser.awaitCount("Incidents", 1));
		JsonObject info = result(caseuser.get("showindexinfo"));
		assertTrue(info.get("background task information available").getAsBoolean());
		assertEquals(3, info.get("background tasks count").getAsInt());

		// the attachment's text, through Tika
		JsonObject found = caseuser.get("query?q=tractor").getAsJsonObject().getAsJsonObject("response");
		// Tractor occurs only in the attachment's contents, so this one hit shows that its text
		// was extracted and indexed.
		assertEquals(1, found.get("numFound").getAsInt());
		assertEquals("attachment_" + attachment.getId(), found.getAsJsonArray("docs").get(0).getAsJsonObject().get("__id").getAsString());
	}

	@Test
	public void isAvailable() throws Exception {
		// isavailable answers the JSON string "true", not a boolean.
		assertEquals("true", caseuser.get("isavailable").getAsString());
	}
}
