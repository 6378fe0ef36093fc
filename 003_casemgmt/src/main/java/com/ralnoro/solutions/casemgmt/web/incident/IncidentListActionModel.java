package com.ralnoro.solutions.casemgmt.web.incident;

import com.ralnoro.solutions.casemgmt.web.action.AbstractAction;

import javax.servlet.http.HttpServletRequest;

/**
 * The model of a page listing incidents (the case-incidents dialog) for one request.
 */
public class IncidentListActionModel {

	/**
	 * Null when the request holds no model; a model of another class fails the cast.
	 */
	public static IncidentListActionModel getFromRequest(HttpServletRequest request) {
		return (IncidentListActionModel) request.getAttribute(AbstractAction.MODEL_ATTRIBUTE);
	}
}
