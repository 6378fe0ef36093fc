package com.ralnoro.solutions.casemgmt.web.reports;

import com.ralnoro.solutions.casemgmt.web.entity.AbstractEntityForm;

/**
 * The form of the report page.
 */
public class ReportsForm extends AbstractEntityForm {
	/**
	 * Fixed version id for the serializable form.
	 */
	private static final long serialVersionUID = 1L;

	private String efileKey;

	/** @return the e-file the report is edited for, or null */
	public String getEfileKey() {
		return efileKey;
	}

	public void setEfileKey(String efileKey) {
		this.efileKey = efileKey;
	}
}
