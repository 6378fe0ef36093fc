/*
 * Reads and links subjects. Besides the generic entity operations from the base class, it finds
 * other subjects with the same full name and rewrites the relationship rows between a subject and
 * a case or incident.
 */
package com.ralnoro.solutions.casemgmt.service;

import com.ralnoro.solutions.casemgmt.dao.UserDefinedFieldValueDao;
import com.ralnoro.solutions.casemgmt.domain.EntityRelationship;
import com.ralnoro.solutions.casemgmt.domain.EntityType;
import com.ralnoro.solutions.casemgmt.domain.Party;

import java.util.List;

import javax.sql.DataSource;

import org.springframework.transaction.annotation.Transactional;

/**
 * The subjects, from the PARTY_LIVE table.
 */
public class PartyServiceImpl extends AbstractEntityService<Party> implements PartyService {

	public PartyServiceImpl(DataSource dataSource, UserDefinedFieldValueDao userDefinedFieldValueDao) {
		super(EntityType.PARTY, dataSource, userDefinedFieldValueDao);
	}

	@Override
	protected Party newEntity() {
		return new Party();
	}

	@Override
	public Party getParty(long key, boolean checkPermissions) {
		return getEntity(key, checkPermissions);
	}

	@Override
	public List<Long> getIdenticalPartyKeys(long partyKey) {
		String table = table(entityType.getLiveTableName());
		// Self-join on party_full_nm that leaves out the party itself: if parties 5, 9 and 12
		// share a name, key 9 gives [5, 12]. A null name or an unknown key gives an empty list,
		// because SQL equality never matches null.
		return jdbcTemplate.queryForList("select p.party_rk from " + table + " p join " + table
				+ " me on me.party_full_nm = p.party_full_nm where me.party_rk = ? and p.party_rk <> me.party_rk order by p.party_rk",
				Long.class, partyKey);
	}

	@Override
	public List<EntityRelationship> getCasePartyRelationships(Long partyKey) {
		return getRelationships("CASE_X_PARTY", "party_rk", "case_rk", partyKey);
	}

	@Override
	public List<EntityRelationship> getIncidentPartyRelationships(Long partyKey) {
		return getRelationships("INCIDENT_X_PARTY", "party_rk", "incident_rk", partyKey);
	}

	@Override
	@Transactional
	public void setPartyRelationships(EntityType entityType, long entityKey, long partyKey, List<String> relationshipTypeCodes) {
		// The link table is named after the type, so CASE gives CASE_X_PARTY, and its key column
		// comes from the entity type.
		String linkTable = table(entityType.name() + "_X_PARTY");
		String keyColumn = entityType.getKeyFieldName();
		// Every existing row for the pair is deleted first, then one row is inserted per code. An
		// empty list leaves the pair unlinked, and the delete and inserts commit together.
		jdbcTemplate.update("delete from " + linkTable + " where " + keyColumn + " = ? and party_rk = ?", entityKey, partyKey);
		for (String code : relationshipTypeCodes) {
			jdbcTemplate.update("insert into " + linkTable + " (" + keyColumn + ", party_rk, rel_type_cd) values (?, ?, ?)",
					entityKey, partyKey, code);
		}
	}
}
