package com.ralnoro.solutions.casemgmt.web.util;

/**
 * The part of the layout page a web document is shown in.
 */
public enum WebDocDirective {
	/**
	 * getWebDocDirective gives the string that WebDocHelper.setupWebDoc takes.
	 */
	CONTENTS("contents");

	private final String webDocDirective;

	private WebDocDirective(String webDocDirective) {
		this.webDocDirective = webDocDirective;
	}

	public String getWebDocDirective() {
		return webDocDirective;
	}
}
