package com.ralnoro.fcs.search.bulkload.cli.components;

import static org.junit.Assert.assertEquals;

import com.google.gson.JsonObject;
import com.ralnoro.siw.wkb.servlet.rest.ProgramServer;
import com.ralnoro.siw.wkb.servlet.rest.ProgramServer.Session;

import java.io.File;
import java.io.InputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.commons.io.FileUtils;
import org.junit.Test;

/**
 * The bulk-load tool against the started program: it pushes the items of a data source on
 * loopback into the queue and pops them into the index, an attachment's text through Tika.
 */
public class BulkLoadUtilityTest {

	@Test
	public void pushesTheDataSourcesIntoTheQueueAndPopsThemIntoTheIndex() throws Exception {
		ProgramServer.start();
		Session caseuser = ProgramServer.signIn("caseuser", "caseuser");
		// Starts from an empty index, so the counts below are of this run only.
		caseuser.get("clearindex");

		ProgramServer.DATA.put("/cases", ("{\"items\":[{\"entityType\":\"case\",\"key\":1,\"title\":\"Stolen bicycle\",\"amount\":2.5,"
				+ "\"groups\":[\"Ent Case Mgmt Users\"]}],\"links\":[{\"rel\":\"next\",\"href\":\"" + ProgramServer.dataUrl("/cases-2") + "\"}]}")
				.getBytes(StandardCharsets.UTF_8));
		// numbers beyond the int range; a case that the index refuses (two values of its one create date) on a page of its own
		ProgramServer.DATA.put("/cases-2", ("{\"items\":[{\"entityType\":\"case\",\"key\":3000000000,\"title\":\"Stolen car\",\"amount\":3000000000,"
				+ "\"groups\":[\"Ent Case Mgmt Users\"]},{\"entityType\":\"case\",\"key\":2,\"title\":\"Stolen boat\",\"amount\":1e20,"
				+ "\"groups\":[\"Ent Case Mgmt Users\"]}],\"links\":[{\"rel\":\"next\",\"href\":\"" + ProgramServer.dataUrl("/cases-3") + "\"}]}")
				.getBytes(StandardCharsets.UTF_8));
		ProgramServer.DATA.put("/cases-3", ("{\"items\":[{\"entityType\":\"case\",\"key\":4,\"title\":\"Stolen kite\","
				+ "\"createDate\":[\"2014-10-10T16:30:22Z\",\"2015-10-10T16:30:22Z\"],\"groups\":[\"Ent Case Mgmt Users\"]}],\"links\":[]}")
				.getBytes(StandardCharsets.UTF_8));
		ProgramServer.DATA.put("/attachments", ("{\"items\":[{\"entityType\":\"attachment\",\"attachmentId\":11,\"attachmentName\":\"note.txt\","
				+ "\"contentUrl\":\"" + ProgramServer.dataUrl("/note.txt") + "\",\"parent_groups\":[\"Ent Case Mgmt Users\"]}],\"links\":[]}")
				.getBytes(StandardCharsets.UTF_8));
		// Served as the attachment's content; the tractor query finds it only when its text was
		// extracted.
		ProgramServer.DATA.put("/note.txt", "The suspect drove a purple tractor.".getBytes(StandardCharsets.UTF_8));

		File work = Files.createTempDirectory("bulkload").toFile();
		File properties = new File(work, "bulkload.properties");
		// Push and pop both run within the one main call, on two processing cores.
		FileUtils.writeStringToFile(properties, "search.logon.url=" + ProgramServer.appUrl("/login") + "\n"
				+ "search.logon.username=caseuser\nsearch.logon.password=caseuser\n"
				+ "search.index.service.url=" + ProgramServer.appUrl("/indexService/") + "\n"
				+ "search.q.directory=" + work.getAbsolutePath() + "\n"
				+ "search.action.push.to.q=true\nsearch.action.pop.from.q=true\n"
				+ "search.selected.document.types=Cases,Attachments\nsearch.q.processing.cores=2\n"
				+ "search.attachments.temp.directory=" + new File(work, "attachments").getAbsolutePath() + "\n", StandardCharsets.UTF_8);

		// the shutdown prompt waits on a console where nobody types
		InputStream console = System.in;
		PipedOutputStream keyboard = new PipedOutputStream();
		System.setIn(new PipedInputStream(keyboard));
		try {
			BulkLoadUtility.main(new String[] { properties.getAbsolutePath() });
		} finally {
			// Restored even when main throws, so later tests read the real console.
			System.setIn(console);
		}

		// the refused page's file stays in the queue, with its lock
		File queue = new File(work, Constants.FOLDER_SHAREDQUEUE);
		// Two entries: the refused page's file and its lock.
		assertEquals(2, new File(queue, Constants.FOLDER_UNPROCESSED).list().length);
		// The other three pages: the two accepted case pages and the attachments page.
		assertEquals(3, new File(queue, Constants.FOLDER_PROCESSED).list().length);
		// Bicycle, car and boat; the kite of the refused page is not indexed.
		assertEquals(3, caseuser.count("Cases"));

		assertEquals(2.5, amount(caseuser, "bicycle"), 0);
		// 3e9 is beyond int and 1e20 beyond long, yet both arrive exactly.
		assertEquals(3e9, amount(caseuser, "car"), 0);
		assertEquals(1e20, amount(caseuser, "boat"), 0);
		JsonObject tractor = caseuser.get("query?q=tractor").getAsJsonObject().getAsJsonObject("response");
		assertEquals(1, tractor.get("numFound").getAsInt());
		assertEquals("attachment_11", tractor.getAsJsonArray("docs").get(0).getAsJsonObject().get("__id").getAsString());
	}

	/** The amount of the first document found for the query. */
	private static double amount(Session caseuser, String q) throws Exception {
		JsonObject found = caseuser.get("query?q=" + q).getAsJsonObject().getAsJsonObject("response");
		// The amount is indexed as a multi-valued double field, of which the first value is read.
		return found.getAsJsonArray("docs").get(0).getAsJsonObject().getAsJsonArray("__double_amount").get(0).getAsDouble();
	}
}
