/* Stand-in for the screen framework: a UI definition file could not be read. */
package com.ralnoro.solutions.cpb.runtime;

public class UIDefinitionParseException extends Exception {
	private static final long serialVersionUID = 1L;

	public UIDefinitionParseException(String message, Throwable cause) {
		super(message, cause);
	}
}
