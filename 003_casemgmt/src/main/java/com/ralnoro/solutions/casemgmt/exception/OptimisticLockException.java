package com.ralnoro.solutions.casemgmt.exception;

/**
 * Thrown when an entity is saved from a version that another save has replaced in the meantime.
 */
public class OptimisticLockException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * Has no cause: saveEntity throws it when its versioned update changes no row.
	 */
	public OptimisticLockException() {
		super("The entity was changed by another user since it was read");
	}
}
