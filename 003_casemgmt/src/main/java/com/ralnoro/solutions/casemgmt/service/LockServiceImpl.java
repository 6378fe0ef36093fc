/*
 * Keeps one lock row per entity, identified by key and type name, in a table under the schema that
 * the metadata repository names. Locking inserts a row for the signed-in user only when none
 * exists, then reads the row back, so the returned lock shows what the table holds. Unlocking
 * deletes a row only when it belongs to the given user.
 */
package com.ralnoro.solutions.casemgmt.service;

import com.ralnoro.solutions.casemgmt.domain.EntityHandle;
import com.ralnoro.solutions.casemgmt.domain.EntityType;
import com.ralnoro.solutions.casemgmt.domain.Lock;
import com.ralnoro.solutions.casemgmt.util.SecurityUtil;

import java.sql.Timestamp;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.apache.log4j.Logger;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Keeps the locks in the table ECM_ENTITY_LOCK (entity key, entity type name, user, time), one row
 * per locked entity.
 */
public class LockServiceImpl implements LockService {

	private static final Logger logger = Logger.getLogger(LockServiceImpl.class);

	private final JdbcTemplate jdbcTemplate;

	public LockServiceImpl(DataSource dataSource) {
		this.jdbcTemplate = new JdbcTemplate(dataSource);
	}

	@Override
	public Lock getCurrentLock(long key, EntityType entityType) {
		List<Map<String, Object>> rows = jdbcTemplate.queryForList("select lock_user_id, lock_dttm from " + table()
				+ " where entity_rk = ? and entity_nm = ?", key, entityType.name());
		// No row means unlocked: the lock has no user and no time, and is not marked as locked.
		if (rows.isEmpty()) {
			return new Lock(entityType, key, null, null, false);
		}
		// Only the first row is read, and the flag true marks the entity as already locked.
		return new Lock(entityType, key, (String) rows.get(0).get("lock_user_id"), (Timestamp) rows.get(0).get("lock_dttm"),
				true);
	}

	@Override
	public Lock getCurrentLock(EntityHandle handle) {
		return getCurrentLock(handle.getKey(), handle.getEntityType());
	}

	@Override
	public Lock lockEntity(EntityHandle handle) {
		return lockEntity(Long.valueOf(handle.getKey()), handle.getEntityType());
	}

	@Override
	public Lock lockEntity(Long key, EntityType entityType) {
		String userId = SecurityUtil.getCurrentUserId();
		// When a row already exists the insert adds nothing and returns 0, and the current holder,
		// possibly the same user, keeps the lock.
		int inserted = jdbcTemplate.update("insert into " + table() + " (entity_rk, entity_nm, lock_user_id) "
				+ "values (?, ?, ?) on conflict do nothing", key, entityType.name(), userId);
		Lock current = getCurrentLock(key.longValue(), entityType);
		// When nothing was inserted, the lock read back is returned unchanged and is still flagged
		// as already locked.
		if (inserted == 0 || current == null) {
			return current;
		}
		if (logger.isDebugEnabled()) {
			logger.debug(userId + " locked " + entityType + ":" + key);
		}
		// The new lock is rebuilt with the flag false so callers see it as just taken. It keeps
		// the user and time stored in the row.
		return new Lock(entityType, key.longValue(), current.getLockedByUserID(), current.getLockTimestamp(), false);
	}

	@Override
	public boolean unlockEntity(EntityHandle handle, String userId) {
		return unlockEntity(handle.getKey(), handle.getEntityType(), userId);
	}

	@Override
	public boolean unlockEntity(long key, EntityType entityType, String userId) {
		// The user condition leaves another user's lock in place. The result is true only when a
		// row was deleted.
		return jdbcTemplate.update("delete from " + table() + " where entity_rk = ? and entity_nm = ? and lock_user_id = ?", key,
				entityType.name(), userId) > 0;
	}

	@Override
	public void unlockUserEntity(String userId) {
		int released = jdbcTemplate.update("delete from " + table() + " where lock_user_id = ?", userId);
		if (logger.isDebugEnabled()) {
			logger.debug("Released " + released + " locks of " + userId);
		}
	}

	private String table() {
		return ServiceLocator.getMetadataRepositoryService().getDatabaseSchema() + ".ECM_ENTITY_LOCK";
	}
}
