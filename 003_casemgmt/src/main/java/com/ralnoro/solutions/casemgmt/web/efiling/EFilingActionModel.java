/*
 * Binds the efile page to the EFileService passed in, names the UI definition file a new efile's
 * page uses, and gives the prefix for the page's messages.
 */
package com.ralnoro.solutions.casemgmt.web.efiling;

import com.ralnoro.solutions.casemgmt.domain.EFile;
import com.ralnoro.solutions.casemgmt.service.EFileService;
import com.ralnoro.solutions.casemgmt.web.entity.AbstractEntityActionModel;

import javax.servlet.http.HttpServletRequest;

/**
 * The model of the efile page for one request.
 */
public class EFilingActionModel extends AbstractEntityActionModel<EFile, EFilingForm> {
	public EFilingActionModel(EFileService service) {
		super(service);
	}

	public static EFilingActionModel getFromRequest(HttpServletRequest request) {
		// getModel reads the model from the request; the cast throws ClassCastException if that
		// model is of another page type.
		return (EFilingActionModel) getModel(request);
	}

	@Override
	public String getNewEntityUIDefinitionFileName() {
		return "EFile.xml";
	}

	@Override
	protected String getMessagePrefix() {
		return "efile";
	}
}
