/* Stand-in for the screen framework: no UI definition exists under the name asked for. */
package com.ralnoro.solutions.cpb.exception;

public class UIDefinitionNotFoundException extends Exception {
	private static final long serialVersionUID = 1L;

	public UIDefinitionNotFoundException(String fileName) {
		super("UI definition not found: " + fileName);
	}
}
