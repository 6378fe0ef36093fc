/*
 * Specializes the entity page model for incidents: new incidents use the UI definition
 * Incident.xml, message keys start with incident, and getFromRequest casts the model bound to the
 * request.
 */
package com.ralnoro.solutions.casemgmt.web.incident;

import com.ralnoro.solutions.casemgmt.domain.Incident;
import com.ralnoro.solutions.casemgmt.service.IncidentService;
import com.ralnoro.solutions.casemgmt.web.entity.AbstractEntityActionModel;

import javax.servlet.http.HttpServletRequest;

/**
 * The model of the incident page for one request.
 */
public class IncidentActionModel extends AbstractEntityActionModel<Incident, IncidentForm> {
	public IncidentActionModel(IncidentService service) {
		super(service);
	}

	public static IncidentActionModel getFromRequest(HttpServletRequest request) {
		// Throws ClassCastException when the request carries another page's model.
		return (IncidentActionModel) getModel(request);
	}

	@Override
	public String getNewEntityUIDefinitionFileName() {
		return "Incident.xml";
	}

	@Override
	protected String getMessagePrefix() {
		return "incident";
	}
}
