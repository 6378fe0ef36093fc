package com.ralnoro.solutions.casemgmt.dao;

import com.ralnoro.solutions.casemgmt.domain.BaseEntity;
import com.ralnoro.solutions.casemgmt.domain.EntityType;
import com.ralnoro.solutions.casemgmt.service.ServiceLocator;

import java.sql.SQLException;
import java.util.HashMap;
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

	private Map<String, Object> createParamMap(BaseEntity entity) {
		EntityType type = entity.getEntityType();
		Map<String, Object> paramMap = new HashMap<String, Object>();
		paramMap.put("schema", ServiceLocator.getMetadataRepositoryService().getDatabaseSchema());
		paramMap.put("liveTable", type.getLiveTableName());
		paramMap.put("versionTable", type.name() + "_VERSION");
		paramMap.put("keyColumn", type.getKeyFieldName());
		paramMap.put("key", entity.getKey());
		return paramMap;
	}
}
