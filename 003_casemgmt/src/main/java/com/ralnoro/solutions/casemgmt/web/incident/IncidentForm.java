package com.ralnoro.solutions.casemgmt.web.incident;

import com.ralnoro.solutions.casemgmt.web.entity.AbstractEntityForm;

/**
 * The form of the incident page.
 */
public class IncidentForm extends AbstractEntityForm {
	/**
	 * Adds nothing; its own type lets IncidentActionModel name it as F.
	 */
	private static final long serialVersionUID = 1L;
}
