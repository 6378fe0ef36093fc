package com.ralnoro.solutions.casemgmt.web.entity;

import com.ralnoro.solutions.casemgmt.domain.BaseEntity;

/**
 * The entity a page showed was deleted or hidden from the user meanwhile.
 */
public class EntityNoLongerAccessibleException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	private final BaseEntity entity;

	public EntityNoLongerAccessibleException(BaseEntity entity) {
		// A null entity gives "Entity no longer accessible: null", and getEntity then returns
		// null.
		super("Entity no longer accessible: " + (entity == null ? null : entity.getKey()));
		this.entity = entity;
	}

	public BaseEntity getEntity() {
		return entity;
	}
}
