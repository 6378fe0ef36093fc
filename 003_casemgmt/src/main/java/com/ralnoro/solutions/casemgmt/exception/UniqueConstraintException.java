package com.ralnoro.solutions.casemgmt.exception;

/**
 * Thrown when a save would store a second row with the same unique key.
 */
public class UniqueConstraintException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * Keeps the cause of the failed save for the stack trace.
	 */
	public UniqueConstraintException(String message, Throwable cause) {
		super(message, cause);
	}
}
