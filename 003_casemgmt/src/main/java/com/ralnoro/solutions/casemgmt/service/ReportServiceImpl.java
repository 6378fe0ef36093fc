/*
 * Serves reports mainly through the report DAO, while field updates and user-group rows still go
 * through the shared entity base class. Saving chooses insert or update by whether the key is
 * already stored. A new report gets a default id, version 1 and its creator before its row and
 * then its user groups are written.
 */
package com.ralnoro.solutions.casemgmt.service;

import com.ralnoro.solutions.casemgmt.dao.ReportDao;
import com.ralnoro.solutions.casemgmt.dao.UserDefinedFieldValueDao;
import com.ralnoro.solutions.casemgmt.domain.EntityType;
import com.ralnoro.solutions.casemgmt.domain.EventType;
import com.ralnoro.solutions.casemgmt.domain.Report;
import com.ralnoro.solutions.casemgmt.exception.OptimisticLockException;
import com.ralnoro.solutions.casemgmt.exception.UniqueConstraintException;
import com.ralnoro.solutions.casemgmt.util.SecurityUtil;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.springframework.transaction.annotation.Transactional;

/**
 * The reports, through the report DAO; the field catalogue is that of the RR_LIVE table.
 */
public class ReportServiceImpl extends AbstractEntityService<Report> implements ReportService {

	private final ReportDao reportDao;

	public ReportServiceImpl(DataSource dataSource, UserDefinedFieldValueDao userDefinedFieldValueDao,
			ReportDao reportDao) {
		super(EntityType.RR, dataSource, userDefinedFieldValueDao);
		this.reportDao = reportDao;
	}

	@Override
	protected Report newEntity() {
		return new Report();
	}

	/**
	 * Reads go to the DAO rather than to the base class's generic reader, both for one key and for
	 * many.
	 */
	@Override
	public Report getEntity(long key, boolean checkPermissions) {
		return reportDao.getReport(key, checkPermissions);
	}

	@Override
	public List<Report> getEntities(Collection<Long> keys, boolean checkPermissions) {
		return reportDao.getReports(keys, checkPermissions);
	}

	@Override
	public Report getReport(long key, boolean checkPermissions) {
		return reportDao.getReport(key, checkPermissions);
	}

	@Override
	public void setOwnerUserId(long key, String ownerUserId) {
		reportDao.updateOwnerUserId(key, ownerUserId);
	}

	@Override
	@Transactional
	public boolean setReportStatus(long key, String statusCode, EventType eventType, String eventText) {
		boolean found = reportDao.updateReportStatus(key, statusCode);
		// The event is saved only when the DAO found the report. The status change and the event
		// are written in the same transaction.
		if (found) {
			eventType.createEventWithArgs(entityType.createHandleForKey(key), eventText).saveEvent();
		}
		return found;
	}

	@Override
	@Transactional
	public void setFields(long key, Map<String, Object> values) {
		updateFields(key, values);
	}

	@Override
	public Report getLastReportInCorrectionChain(Long rootReportKey) {
		// A null root key fails with NullPointerException on unboxing.
		return reportDao.getLastReportInCorrectionChain(rootReportKey.longValue());
	}

	@Override
	public List<Report> getEFileReports(long efileKey) {
		// The flag true is the permission check, which leaves out reports the user may not see.
		return reportDao.getEFileReports(efileKey, true);
	}

	/** Stores the report through the report DAO, with its version history. */
	@Override
	public void saveEntity(Report report) throws OptimisticLockException {
		try {
			if (!isStored(report.getKey().longValue())) {
				// An id set by the caller is kept. Otherwise the key's decimal text becomes the
				// id, so key 4711 gives "4711".
				if (report.getId() == null) {
					report.setId(report.getKey().toString());
				}
				report.setVersionNumber(1);
				report.setCreateUserId(SecurityUtil.getCurrentUserId());
				reportDao.insertReport(report);
				// User groups are written only for new reports; an update leaves them as they are.
				insertUserGroups(report);
			} else {
				reportDao.updateReport(report);
			}
		} catch (UniqueConstraintException e) {
			// A unique-constraint clash becomes an unchecked IllegalStateException. An
			// OptimisticLockException from the update reaches the caller unchanged.
			throw new IllegalStateException(e);
		}
	}

	@Override
	public List<Report> getReports(String pointerTag, long entityKey) {
		return reportDao.getReports(pointerTag, entityKey);
	}
}
