/*
 * Checks ReportDao against the database by building reports with newReport, inserting them with
 * save so the base class's group may see them, and then reading, updating, linking, chaining and
 * destroying them. Every id starts with the run's user name, so natural keys made here never clash
 * with other rows. The boolean passed to the read methods decides the permission check: with true
 * a report of another group comes back null, with false it is still found. The rows vanish when
 * the base class's transaction is rolled back.
 */
package com.ralnoro.solutions.casemgmt.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ralnoro.solutions.casemgmt.domain.EntityHandle;
import com.ralnoro.solutions.casemgmt.domain.EntityType;
import com.ralnoro.solutions.casemgmt.domain.EventType;
import com.ralnoro.solutions.casemgmt.domain.NaturalKey;
import com.ralnoro.solutions.casemgmt.domain.RelatedEntitySource;
import com.ralnoro.solutions.casemgmt.domain.Report;
import com.ralnoro.solutions.casemgmt.exception.OptimisticLockException;
import com.ralnoro.solutions.casemgmt.exception.UniqueConstraintException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;

public class ReportDaoTest extends DataLayerTestBase {

	@Autowired
	private ReportDao reportDao;

	/**
	 * Fills only what insertReport needs; the source system "ECM" together with the id is the
	 * natural key that getReport("ECM", id, …) and NaturalKey look up, and version 1 is why the
	 * first update must give 2.
	 */
	private Report newReport(String id, String status) {
		Report report = new Report();
		report.setId(id);
		report.setSourceSystemCode("ECM");
		report.setTypeCode("SAR");
		report.setStatusCode(status);
		report.setVersionNumber(1);
		return report;
	}

	/** Inserts the report through the DAO and lets the test's group see it. */
	private long save(Report report) throws Exception {
		// insertReport puts the new key on the report, which getKey reads back; the group link has
		// to follow because it needs that key, and without it every read with the permission check
		// returns null.
		reportDao.insertReport(report);
		jdbc.update("insert into casemgmt.RR_X_USER_GROUP values (?, ?)", report.getKey(), group);
		return report.getKey();
	}

	/**
	 * Keeps the order of the list, so the assertions below also check the order the DAO returns.
	 */
	private List<Long> keys(List<Report> reports) {
		List<Long> keys = new ArrayList<Long>();
		for (Report report : reports) {
			keys.add(report.getKey());
		}
		return keys;
	}

	@Test
	public void insertedReportIsReadByKeyAndNaturalKeyWithItsUdfValuesLockAndPermissions() throws Exception {
		// "on conflict do nothing" lets several tests, or a definition already present, add
		// RR.X_NOTE without a key error.
		jdbc.update("insert into casemgmt.UDF_DEF values ('RR', 'RR', 'X_NOTE', 'VARCHAR', 100) on conflict do nothing");
		Report report = newReport(user + "-1", "DRAFT");
		report.setField("RR.X_NOTE", "first note");
		long key = save(report);
		// The lock is held by a user other than the signed-in one, so getLockUserId must come from
		// the lock row and not from the session.
		lock("RR", key, "bob");

		Report byKey = reportDao.getReport(key, true);
		assertEquals(user + "-1", byKey.getId());
		assertEquals("DRAFT", byKey.getStatusCode());
		assertEquals("first note", byKey.getField("RR.X_NOTE"));
		assertEquals("bob", byKey.getLockUserId());
		// A report saved with no prevRk is the root of its own chain.
		assertEquals(Long.valueOf(key), byKey.getRootRk());
		assertEquals(Long.valueOf(key), reportDao.getReport("ECM", user + "-1", true).getKey());
		assertEquals(Collections.singletonList(key), keys(reportDao.getReports(user + "-1", true)));

		// Switching to a group without a link hides the report from the checked read, while the
		// unchecked read still finds it.
		signInAs("other", "otherGroup");
		assertNull(reportDao.getReport(key, true));
		assertEquals(key, reportDao.getReport(key, false).getKey().longValue());
	}

	@Test
	public void updateBumpsTheVersionAndRefusesAStaleCopy() throws Exception {
		// Both copies are read at version 1; after first is saved at 2, stale still carries 1, so
		// its update is refused and the stored status stays REVIEW.
		long key = save(newReport(user + "-1", "DRAFT"));
		Report first = reportDao.getReport(key, true);
		Report stale = reportDao.getReport(key, true);

		first.setStatusCode("REVIEW");
		reportDao.updateReport(first);
		assertEquals(2, first.getVersionNumber());
		assertEquals("REVIEW", reportDao.getReport(key, true).getStatusCode());
		// Each saved version stays readable by number: 1 holds the status before the update, 2 the
		// status after.
		assertEquals("DRAFT", reportDao.getHistoricalReport(key, 1, true).getStatusCode());
		assertEquals("REVIEW", reportDao.getHistoricalReport(key, 2, true).getStatusCode());

		stale.setStatusCode("FILED");
		try {
			reportDao.updateReport(stale);
			fail("a stale copy was saved");
		} catch (OptimisticLockException expected) {
			assertEquals("REVIEW", reportDao.getReport(key, true).getStatusCode());
		}
	}

	/**
	 * The second report has the same natural key as the first (ECM and user-1); it needs no group
	 * link because the insert itself fails.
	 */
	@Test(expected = UniqueConstraintException.class)
	public void aSecondReportWithTheSameNaturalKeyIsRefused() throws Exception {
		save(newReport(user + "-1", "DRAFT"));
		reportDao.insertReport(newReport(user + "-1", "DRAFT"));
	}

	/**
	 * The chain is root, then second, then third, each linked through prevRk; asking from the root
	 * or from the middle both give third, and third's root key is the first report.
	 */
	@Test
	public void theLastCorrectionIsFoundFromEveryReportOfTheChain() throws Exception {
		long root = save(newReport(user + "-1", "FILED"));
		Report correction = newReport(user + "-2", null);
		correction.setPrevRk(root);
		correction.setCorrection(true);
		long second = save(correction);
		Report last = newReport(user + "-3", null);
		last.setPrevRk(second);
		long third = save(last);

		assertEquals(third, reportDao.getLastReportInCorrectionChain(root).getKey().longValue());
		assertEquals(third, reportDao.getLastReportInCorrectionChain(second).getKey().longValue());
		assertEquals(Long.valueOf(root), reportDao.getReport(third, true).getRootRk());
		assertTrue(reportDao.getReport(second, true).isCorrection());
	}

	@Test
	public void reportsOfAnEFileAndOfAParentAreFoundWithTheirReferences() throws Exception {
		// The base class's insert makes the EFILE and CASE rows the report points to, both visible
		// to the group.
		long efile = insert("EFILE", "efile_id", user + "-E");
		long caseKey = insert("CASE", "case_id", user + "-C");
		Report inFile = newReport(user + "-1", "READY");
		inFile.setEfileKey(efile);
		inFile.setParentObjectName(EntityType.CASE.getPointerTag());
		inFile.setParentObjectKey(caseKey);
		long first = save(inFile);
		long other = save(newReport(user + "-2", "READY"));

		assertEquals(Collections.singletonList(first), keys(reportDao.getEFileReports(efile, true)));
		assertEquals(Collections.singletonList(new EntityHandle(EntityType.RR, first)),
				reportDao.getEFileReportHandles(efile, true));
		// Reports are found under a parent by the entity name and key stored on the report.
		assertEquals(Collections.singletonList(first), keys(reportDao.getReports("CASE", caseKey)));
		// Only first has an e-file, so two report keys give one reference, whose source key is the
		// report it came from.
		List<RelatedEntitySource> files = reportDao.fetchEFileReferences(Arrays.asList(first, other), true);
		assertEquals(1, files.size());
		assertEquals(user + "-E", files.get(0).getId());
		assertEquals(Long.valueOf(first), files.get(0).getSourceKey());
		assertEquals(Long.valueOf(caseKey), reportDao.fetchCaseReferences(Arrays.asList(first), true).get(0).getKey());
		// Keys asked for as other, first come back as first, other, so the input order is not what
		// decides the result order.
		assertEquals(Arrays.asList(first, other), keys(reportDao.getReports(Arrays.asList(other, first), true)));
		assertEquals(Collections.singletonList(other), keys(reportDao.getReportsByNaturalKey(
				Collections.singletonList(new NaturalKey("ECM", user + "-2")), true)));
		assertEquals(user + "-2", reportDao.getReferences(Arrays.asList(other)).get(other).getId());
	}

	@Test
	public void linkedReportsShareOneLinkKeyUntilRemoved() throws Exception {
		long first = save(newReport(user + "-1", "DRAFT"));
		long second = save(newReport(user + "-2", "DRAFT"));
		long third = save(newReport(user + "-3", "DRAFT"));

		// Linking second and third to first makes all three share one link; each report's linked
		// list then holds the other two.
		reportDao.updateLinkedReports(first, Arrays.asList(second, third), Collections.<Long>emptyList());
		assertEquals(Arrays.asList(second, third), keys(reportDao.getLinkedReports(first, true)));
		assertEquals(Arrays.asList(first, third), keys(reportDao.getLinkedReports(second, true)));

		// Removing third keeps first and second linked and clears third's link key.
		reportDao.updateLinkedReports(first, Collections.<Long>emptyList(), Collections.singletonList(third));
		assertEquals(Collections.singletonList(second), keys(reportDao.getLinkedReports(first, true)));
		assertNull(reportDao.getReport(third, true).getReportLinkKey());
	}

	@Test
	public void destroyDeletesTheReportWithItsDependentRows() throws Exception {
		jdbc.update("insert into casemgmt.UDF_DEF values ('RR', 'RR', 'X_NOTE', 'VARCHAR', 100) on conflict do nothing");
		Report report = newReport(user + "-1", "DRAFT");
		report.setField("RR.X_NOTE", "note");
		long key = save(report);
		long party = insert("PARTY", "party_id", user + "-P");
		jdbc.update("insert into casemgmt.RR_X_PARTY (rr_rk, party_rk) values (?, ?)", key, party);
		// The event is checked to exist before destroy, so the zero count afterwards shows that
		// destroy removed it.
		EventType.NEW_STATUS.createEventWithArgs(new EntityHandle(EntityType.RR, key), "FILED").saveEvent();
		assertEquals(1, count("select count(*) from casemgmt.ECM_EVENT where entity_nm = 'RR' and entity_rk = ? "
				+ "and event_type_cd = 'NEW_STATUS' and event_desc = 'FILED'", key));

		// updateReportStatus returns true while the row exists and false after destroy.
		assertTrue(reportDao.updateReportStatus(key, "FILED"));
		assertTrue(reportDao.updateOwnerUserId(key, user));
		assertEquals(Collections.singletonList(key), keys(reportDao.getReports("FILED", user)));

		reportDao.destroyReport(reportDao.getReport(key, true));
		assertNull(reportDao.getReport(key, false));
		// Each dependent table's name is the assertion message, so a failure names the table that
		// kept rows.
		for (String table : new String[] { "RR_VERSION", "RR_UDF_CHAR_VALUE", "RR_X_USER_GROUP", "RR_X_PARTY" }) {
			assertEquals(table, 0, count("select count(*) from casemgmt." + table + " where rr_rk = ?", key));
		}
		assertEquals(0, count("select count(*) from casemgmt.ECM_EVENT where entity_nm = 'RR' and entity_rk = ?", key));
		assertFalse(reportDao.updateReportStatus(key, "FILED"));
	}

	/**
	 * Runs a count with the key as its only bind value.
	 */
	private int count(String sql, long key) {
		return jdbc.queryForObject(sql, Integer.class, key);
	}
}
