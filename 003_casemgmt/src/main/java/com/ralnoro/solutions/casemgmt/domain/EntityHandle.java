/*
 * Identifies an entity by type and key, so it can serve as a hash key; its no-argument constructor
 * and setters also let it be used as a bean.
 */
package com.ralnoro.solutions.casemgmt.domain;

import java.io.Serializable;

/**
 * Names one entity by its type and surrogate key.
 */
public class EntityHandle implements Serializable {

	private static final long serialVersionUID = 1L;

	private EntityType entityType;
	/**
	 * Primitive, so a handle built with the no-argument constructor has key 0 until setKey is
	 * called.
	 */
	private long key;

	public EntityHandle() {
	}

	public EntityHandle(EntityType entityType, long key) {
		this.entityType = entityType;
		this.key = key;
	}

	public EntityType getEntityType() {
		return entityType;
	}

	public void setEntityType(EntityType entityType) {
		this.entityType = entityType;
	}

	public long getKey() {
		return key;
	}

	public void setKey(long key) {
		this.key = key;
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof EntityHandle)) {
			return false;
		}
		EntityHandle other = (EntityHandle) obj;
		return entityType == other.entityType && key == other.key;
	}

	@Override
	public int hashCode() {
		// Folds the 64-bit key the way Long.hashCode does; a null type counts as 0.
		return (entityType == null ? 0 : entityType.hashCode()) * 31 + (int) (key ^ (key >>> 32));
	}

	@Override
	public String toString() {
		return entityType + ":" + key;
	}
}
