package com.ralnoro.solutions.casemgmt.web.util;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The question an entity page asks before leaving it with unsaved changes.
 */
public class SaveChangesConfirmationModel {
	public static final String ATTRIBUTE_NAME = "saveChangesConfirmationModel";

	private String message;

	public void bindToRequest(HttpServletRequest request, HttpServletResponse response) {
		// Binds this object itself, so a later setMessage still shows on the page.
		request.setAttribute(ATTRIBUTE_NAME, this);
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}
}
