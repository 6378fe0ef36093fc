/*
 * Deletes every row that links one entity to parties, in a link table whose name is built from the
 * entity type, through "EntityPartyRelationship.deleteEntityPartyRelationships".
 */
package com.ralnoro.solutions.casemgmt.dao;

import com.ralnoro.solutions.casemgmt.domain.EntityType;
import com.ralnoro.solutions.casemgmt.service.ServiceLocator;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

/**
 * The links between an entity and its parties (&lt;TYPE&gt;_X_PARTY, e.g. CASE_X_PARTY).
 */
public class EntityPartyRelationshipDao extends BaseDao {

	/**
	 * Deletes every party link of the entity.
	 */
	public void deleteEntityPartyRelationships(EntityType entityType, Long key) {
		try {
			Map<String, Object> paramMap = new HashMap<String, Object>();
			paramMap.put("schema", ServiceLocator.getMetadataRepositoryService().getDatabaseSchema());
			// The table name comes from the enum constant's name plus _X_PARTY, so renaming a
			// constant changes which table the delete targets.
			paramMap.put("relationshipTable", entityType.name() + "_X_PARTY");
			paramMap.put("keyColumn", entityType.getKeyFieldName());
			paramMap.put("key", key);
			getSqlMapClient().delete(getStatementId("deleteEntityPartyRelationships"), paramMap);
		} catch (SQLException ex) {
			throw new RuntimeException(ex);
		}
	}
}
