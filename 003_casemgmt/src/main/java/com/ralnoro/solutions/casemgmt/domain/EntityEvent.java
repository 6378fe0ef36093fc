/*
 * Holds one event on an entity, as built by EventType.createEventWithArgs in this package.
 * saveEvent stores it through the entityEventDao service, and EventAccumulator logs it by its
 * toString.
 */
package com.ralnoro.solutions.casemgmt.domain;

import com.ralnoro.solutions.casemgmt.dao.EntityEventDao;
import com.ralnoro.solutions.casemgmt.service.ServiceLocator;
import com.ralnoro.solutions.casemgmt.util.SecurityUtil;

/**
 * An event on an entity, made by the signed-in user, stored in ECM_EVENT when saved.
 */
public class EntityEvent {

	private final EntityHandle handle;
	private final EventType eventType;
	private final String description;
	private final String userId;

	EntityEvent(EntityHandle handle, EventType eventType, String description) {
		this.handle = handle;
		this.eventType = eventType;
		this.description = description;
		// The user is captured at construction, so it is whoever is signed in when the event is
		// built, not when it is saved.
		this.userId = SecurityUtil.getCurrentUserId();
	}

	public EntityHandle getHandle() {
		return handle;
	}

	public EventType getEventType() {
		return eventType;
	}

	public String getDescription() {
		return description;
	}

	public String getUserId() {
		return userId;
	}

	/**
	 * Stores the event.
	 */
	public void saveEvent() {
		((EntityEventDao) ServiceLocator.getService("entityEventDao")).insertEntityEvent(this);
	}

	@Override
	public String toString() {
		return eventType + " " + handle + " by " + userId + ": " + description;
	}
}
