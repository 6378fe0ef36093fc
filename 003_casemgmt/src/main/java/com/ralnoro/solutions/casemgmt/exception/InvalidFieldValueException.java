package com.ralnoro.solutions.casemgmt.exception;

/**
 * Thrown when a text cannot be turned into a value of a field's type.
 */
public class InvalidFieldValueException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * Keeps the cause so the underlying failure stays in the stack trace.
	 */
	public InvalidFieldValueException(String message, Throwable cause) {
		super(message, cause);
	}
}
