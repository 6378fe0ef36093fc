package com.ralnoro.solutions.casemgmt.service;

import com.ralnoro.solutions.casemgmt.dao.UserDefinedFieldValueDao;
import com.ralnoro.solutions.casemgmt.domain.Case;
import com.ralnoro.solutions.casemgmt.domain.EntityType;

import javax.sql.DataSource;

/**
 * The cases, from the CASE_LIVE table.
 */
public class CaseServiceImpl extends AbstractEntityService<Case> implements CaseService {

	public CaseServiceImpl(DataSource dataSource, UserDefinedFieldValueDao userDefinedFieldValueDao) {
		super(EntityType.CASE, dataSource, userDefinedFieldValueDao);
	}

	@Override
	protected Case newEntity() {
		return new Case();
	}

	@Override
	public Case getCase(long key, boolean checkPermissions) {
		return getEntity(key, checkPermissions);
	}

	@Override
	public void setInvestigatorUserId(long key, String investigatorUserId) {
		updateField(key, "investigator_user_id", investigatorUserId);
	}
}
