package com.ralnoro.solutions.casemgmt.service;

/**
 * The directives (named web destinations) that the application looks up.
 */
public enum Directive {
	/**
	 * Looked up by the name "Directive.SNA", not by the constant's name.
	 */
	SNA("Directive.SNA");

	private final String directiveName;

	private Directive(String directiveName) {
		this.directiveName = directiveName;
	}

	public String getDirectiveName() {
		return directiveName;
	}
}
