package com.ralnoro.solutions.casemgmt.dao;

import com.ralnoro.solutions.casemgmt.domain.BaseEntity;

import java.sql.SQLException;
import java.util.Map;

/**
 * The version history of the entities: each saved version of an entity's live row is copied into
 * its &lt;TYPE&gt;_VERSION table.
 */
public class EntityVersionDao extends BaseDao {

	/**
	 * Copies the entity's current live row into its version table.
	 */
	public void insertEntityVersion(BaseEntity entity) {
		try {
			getSqlMapClient().insert(getStatementId("insertEntityVersion"), createParamMap(entity));
		} catch (SQLException ex) {
			throw new RuntimeException(ex);
		}
	}

	/**
	 * Deletes every stored version of the entity.
	 */
	public void destroyEntityHistory(BaseEntity entity) {
		try {
			getSqlMapClient().delete(getStatementId("deleteEntityHistory"), createParamMap(entity));
		} catch (SQLException ex) {
			throw new RuntimeException(ex);
		}
	}

	@Override
	protected Map<String, Object> createParamMap(BaseEntity entity) {
		// Every statement of this DAO gets the base row parameters plus the version table, so
		// PARTY, for example, names both the live table and PARTY_VERSION.
		Map<String, Object> paramMap = super.createParamMap(entity);
		paramMap.put("versionTable", entity.getEntityType().name() + "_VERSION");
		return paramMap;
	}
}
