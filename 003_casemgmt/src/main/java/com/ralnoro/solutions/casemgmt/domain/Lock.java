package com.ralnoro.solutions.casemgmt.domain;

import java.sql.Timestamp;

/**
 * A row of ECM_ENTITY_LOCK: who holds the lock on an entity. alreadyLocked is true when an attempt
 * to lock found the entity locked by another user.
 */
public class Lock {

	/**
	 * Fields are set once, in the constructor; there are no setters.
	 */
	private EntityType entityType;
	private long entityKey;
	private String lockedByUserID;
	private Timestamp lockTimestamp;
	private boolean alreadyLocked;

	public Lock(EntityType entityType, long entityKey, String lockedByUserID, Timestamp lockTimestamp,
			boolean alreadyLocked) {
		this.entityType = entityType;
		this.entityKey = entityKey;
		this.lockedByUserID = lockedByUserID;
		this.lockTimestamp = lockTimestamp;
		this.alreadyLocked = alreadyLocked;
	}

	public EntityType getEntityType() {
		return entityType;
	}

	public long getEntityKey() {
		return entityKey;
	}

	public String getLockedByUserID() {
		return lockedByUserID;
	}

	public Timestamp getLockTimestamp() {
		return lockTimestamp;
	}

	public boolean isAlreadyLocked() {
		return alreadyLocked;
	}

	public boolean userHasLock(String userId) {
		// False when no user holds the lock or userId is null; ids compare case-sensitively.
		return lockedByUserID != null && lockedByUserID.equals(userId);
	}
}
