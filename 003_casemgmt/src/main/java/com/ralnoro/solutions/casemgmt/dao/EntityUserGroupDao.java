/*
 * Deletes every user-group row of one entity, in a table named after its type, through
 * "EntityUserGroup.deleteUserGroups"; it takes the entity itself and reads its type and key from
 * it.
 */
package com.ralnoro.solutions.casemgmt.dao;

import com.ralnoro.solutions.casemgmt.domain.BaseEntity;
import com.ralnoro.solutions.casemgmt.service.ServiceLocator;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

/**
 * The user groups that may see an entity (&lt;TYPE&gt;_X_USER_GROUP).
 */
public class EntityUserGroupDao extends BaseDao {

	/**
	 * Deletes the entity's user-group rows.
	 */
	public void deleteUserGroups(BaseEntity entity) {
		try {
			Map<String, Object> paramMap = new HashMap<String, Object>();
			paramMap.put("schema", ServiceLocator.getMetadataRepositoryService().getDatabaseSchema());
			// The table is the enum name plus _X_USER_GROUP, and the key column comes from the
			// same type, so the delete filters on that type's own key.
			paramMap.put("userGroupTable", entity.getEntityType().name() + "_X_USER_GROUP");
			paramMap.put("keyColumn", entity.getEntityType().getKeyFieldName());
			paramMap.put("key", entity.getKey());
			getSqlMapClient().delete(getStatementId("deleteUserGroups"), paramMap);
		} catch (SQLException ex) {
			throw new RuntimeException(ex);
		}
	}
}
