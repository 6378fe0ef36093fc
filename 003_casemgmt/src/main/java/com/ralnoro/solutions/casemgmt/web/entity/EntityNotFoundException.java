package com.ralnoro.solutions.casemgmt.web.entity;

/**
 * The entity a page asks for does not exist or the user may not see it. Unchecked, since the model
 * throws it wherever the page's entity is first read.
 */
public class EntityNotFoundException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	/** @param key the key of the entity, null when unknown */
	public EntityNotFoundException(Object key) {
		// A null key gives the message "Entity not found: null".
		super("Entity not found: " + key);
	}
}
