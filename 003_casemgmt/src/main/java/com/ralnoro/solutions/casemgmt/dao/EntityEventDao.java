/*
 * Writes, reads and deletes the event rows of one entity through three statements of the
 * "EntityEvent" namespace, which getStatementId derives by stripping "Dao" from the class name.
 * Each method builds its own parameter map from the metadata repository's schema, the entity
 * type's enum name and the key, so the methods share no state beyond the inherited client. The
 * read renames every column to an upper-case, table-qualified key. Any SQLException is rethrown as
 * an unchecked RuntimeException, so callers handle no checked exception.
 */
package com.ralnoro.solutions.casemgmt.dao;

import com.ralnoro.solutions.casemgmt.domain.EntityEvent;
import com.ralnoro.solutions.casemgmt.domain.EntityType;
import com.ralnoro.solutions.casemgmt.service.ServiceLocator;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The events recorded on the entities (ECM_EVENT).
 */
public class EntityEventDao extends BaseDao {

	/**
	 * Stores an event.
	 */
	public void insertEntityEvent(EntityEvent event) {
		try {
			Map<String, Object> paramMap = new HashMap<String, Object>();
			paramMap.put("schema", ServiceLocator.getMetadataRepositoryService().getDatabaseSchema());
			// The entity is identified by its type's enum name plus key, taken from the event's
			// handle, rather than by a key column name.
			paramMap.put("entityName", event.getHandle().getEntityType().name());
			paramMap.put("key", event.getHandle().getKey());
			paramMap.put("eventType", event.getEventType().name());
			paramMap.put("description", event.getDescription());
			paramMap.put("userId", event.getUserId());
			// Resolves to "EntityEvent.insertEntityEvent".
			getSqlMapClient().insert(getStatementId("insertEntityEvent"), paramMap);
		} catch (SQLException ex) {
			// Unlike handleSQLException in the base class, no error is turned into a
			// UniqueConstraintException here.
			throw new RuntimeException(ex);
		}
	}

	/**
	 * @return the events of the entity, newest first, each a row of ECM_EVENT.EVENT_TYPE_CD,
	 *         ECM_EVENT.EVENT_DESC, ECM_EVENT.CREATE_USER_ID and ECM_EVENT.CREATE_DTTM
	 */
	@SuppressWarnings("unchecked")
	public List<Map<String, Object>> getEntityEvents(EntityType entityType, Long key) {
		try {
			Map<String, Object> paramMap = new HashMap<String, Object>();
			paramMap.put("schema", ServiceLocator.getMetadataRepositoryService().getDatabaseSchema());
			paramMap.put("entityName", entityType.name());
			paramMap.put("key", key);
			List<Map<String, Object>> events = new ArrayList<Map<String, Object>>();
			// A new map is built per row, so callers get keys in one fixed form whatever form the
			// driver used for the column names.
			for (Map<String, Object> row : (List<Map<String, Object>>) getSqlMapClient().queryForList(getStatementId("getEntityEvents"), paramMap)) {
				Map<String, Object> event = new HashMap<String, Object>();
				for (Map.Entry<String, Object> column : row.entrySet()) {
					// For example, event_desc becomes ECM_EVENT.EVENT_DESC; Locale.ROOT keeps the
					// upper-casing independent of the default locale, which in Turkish would turn
					// i into a dotted capital I.
					event.put("ECM_EVENT." + column.getKey().toUpperCase(Locale.ROOT), column.getValue());
				}
				events.add(event);
			}
			return events;
		} catch (SQLException ex) {
			throw new RuntimeException(ex);
		}
	}

	/**
	 * Deletes every event of the entity.
	 */
	public void deleteEntityEvents(EntityType entityType, Long key) {
		try {
			Map<String, Object> paramMap = new HashMap<String, Object>();
			paramMap.put("schema", ServiceLocator.getMetadataRepositoryService().getDatabaseSchema());
			paramMap.put("entityName", entityType.name());
			paramMap.put("key", key);
			getSqlMapClient().delete(getStatementId("deleteEntityEvents"), paramMap);
		} catch (SQLException ex) {
			throw new RuntimeException(ex);
		}
	}
}
