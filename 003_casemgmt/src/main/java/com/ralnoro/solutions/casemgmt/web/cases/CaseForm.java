/*
 * Adds to the common entity form the inputs for creating a case for an incident: the incident's
 * key and two flags for linking that incident's parties and financial items to the case.
 */
package com.ralnoro.solutions.casemgmt.web.cases;

import com.ralnoro.solutions.casemgmt.web.entity.AbstractEntityForm;

/**
 * The form of the case page.
 */
public class CaseForm extends AbstractEntityForm {
	private static final long serialVersionUID = 1L;

	private Long forIncidentKey;
	/**
	 * Both flags are boxed, so besides true and false they can be null when the request does not
	 * set them; callers must handle null before unboxing.
	 */
	private Boolean autoLinkPartiesFromIncident;
	private Boolean autoLinkFinancialItemsFromIncident;

	/** @return the incident a new case is created for, or null */
	public Long getForIncidentKey() {
		return forIncidentKey;
	}

	public void setForIncidentKey(Long forIncidentKey) {
		this.forIncidentKey = forIncidentKey;
	}

	public Boolean getAutoLinkPartiesFromIncident() {
		return autoLinkPartiesFromIncident;
	}

	public void setAutoLinkPartiesFromIncident(Boolean autoLinkPartiesFromIncident) {
		this.autoLinkPartiesFromIncident = autoLinkPartiesFromIncident;
	}

	public Boolean getAutoLinkFinancialItemsFromIncident() {
		return autoLinkFinancialItemsFromIncident;
	}

	public void setAutoLinkFinancialItemsFromIncident(Boolean autoLinkFinancialItemsFromIncident) {
		this.autoLinkFinancialItemsFromIncident = autoLinkFinancialItemsFromIncident;
	}
}
