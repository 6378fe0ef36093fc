package com.ralnoro.solutions.casemgmt.service;

import com.ralnoro.solutions.casemgmt.domain.EntityHandle;
import com.ralnoro.solutions.casemgmt.domain.EntityType;
import com.ralnoro.solutions.casemgmt.domain.Lock;

/**
 * The locks that users hold on entities while they edit them (one user per entity).
 */
public interface LockService {

	/**
	 * @return the lock on the entity; nobody holds it (null user) when the entity is unlocked
	 */
	Lock getCurrentLock(long key, EntityType entityType);

	/**
	 * @see #getCurrentLock(long, EntityType)
	 */
	Lock getCurrentLock(EntityHandle handle);

	/**
	 * Locks the entity for the signed-in user unless someone locks it already.
	 * @return the lock now on the entity: the user's new lock, or (marked already locked) the lock
	 *         that was there, which may be the user's own
	 */
	Lock lockEntity(EntityHandle handle);

	/**
	 * @see #lockEntity(EntityHandle)
	 */
	Lock lockEntity(Long key, EntityType entityType);

	/**
	 * Releases the user's lock on the entity; a lock of another user stays.
	 * @return whether the user's lock was released
	 */
	boolean unlockEntity(EntityHandle handle, String userId);

	/**
	 * @see #unlockEntity(EntityHandle, String)
	 */
	boolean unlockEntity(long key, EntityType entityType, String userId);

	/**
	 * Releases every lock of the user.
	 */
	void unlockUserEntity(String userId);
}
