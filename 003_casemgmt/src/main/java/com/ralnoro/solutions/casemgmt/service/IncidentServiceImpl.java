/*
 * Loads and changes incidents through the shared entity base class, which supplies the JDBC
 * template, table naming and the generic reads and updates. This class adds the incident-specific
 * queries. Deleting an incident removes its user-defined values, link rows, lock, versions and
 * live row inside one Spring transaction.
 */
package com.ralnoro.solutions.casemgmt.service;

import com.ralnoro.solutions.casemgmt.dao.UserDefinedFieldValueDao;
import com.ralnoro.solutions.casemgmt.domain.EntityRelationship;
import com.ralnoro.solutions.casemgmt.domain.EntityType;
import com.ralnoro.solutions.casemgmt.domain.Incident;

import java.util.List;

import javax.sql.DataSource;

import org.springframework.transaction.annotation.Transactional;

/**
 * The incidents, from the INCIDENT_LIVE table.
 */
public class IncidentServiceImpl extends AbstractEntityService<Incident> implements IncidentService {

	public IncidentServiceImpl(DataSource dataSource, UserDefinedFieldValueDao userDefinedFieldValueDao) {
		super(EntityType.INCIDENT, dataSource, userDefinedFieldValueDao);
	}

	@Override
	protected Incident newEntity() {
		return new Incident();
	}

	@Override
	public Incident getIncident(long key, boolean checkPermissions) {
		return getEntity(key, checkPermissions);
	}

	@Override
	public List<Long> getIncidentKeysForCase(long caseKey) {
		// Keys come back in ascending order, and a case with no incidents gives an empty list.
		return jdbcTemplate.queryForList("select incident_rk from " + table(entityType.getLiveTableName())
				+ " where case_rk = ? order by incident_rk", Long.class, caseKey);
	}

	@Override
	@Transactional
	public void destroyIncident(Incident incident) {
		// Unboxing fails with NullPointerException for an incident that has no key yet, before
		// anything is deleted.
		long key = incident.getKey().longValue();
		userDefinedFieldValueDao.deleteUDFValues(incident);
		jdbcTemplate.update("delete from " + table("INCIDENT_X_USER_GROUP") + " where incident_rk = ?", key);
		jdbcTemplate.update("delete from " + table("INCIDENT_X_PARTY") + " where incident_rk = ?", key);
		// Lock rows are matched on key and entity type name, so a lock on another entity type with
		// the same key stays.
		jdbcTemplate.update("delete from " + table("ECM_ENTITY_LOCK") + " where entity_rk = ? and entity_nm = ?", key,
				entityType.name());
		jdbcTemplate.update("delete from " + table("INCIDENT_VERSION") + " where incident_rk = ?", key);
		// The live row goes last, after the rows that refer to the incident by its key.
		jdbcTemplate.update("delete from " + table(entityType.getLiveTableName()) + " where incident_rk = ?", key);
	}

	@Override
	public List<EntityRelationship> getIncidentPartyRelationships(Long incidentKey) {
		// The arguments are the link table, this side's key column and the party side's key
		// column.
		return getRelationships("INCIDENT_X_PARTY", "incident_rk", "party_rk", incidentKey);
	}

	@Override
	public void setInvestigatorUserId(long key, String investigatorUserId) {
		updateField(key, "investigator_user_id", investigatorUserId);
	}
}
