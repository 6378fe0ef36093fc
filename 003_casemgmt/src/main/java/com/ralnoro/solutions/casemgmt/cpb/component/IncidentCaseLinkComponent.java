/*
 * Gives the linking base class the case the incident points to, read through the incident's case
 * key in the context and loaded from the case service.
 */
package com.ralnoro.solutions.casemgmt.cpb.component;

import com.ralnoro.solutions.casemgmt.dao.util.DBField;
import com.ralnoro.solutions.casemgmt.domain.BaseEntity;
import com.ralnoro.solutions.casemgmt.service.ServiceLocator;
import com.ralnoro.solutions.cpb.web.runtime.FieldRenderContext;

/**
 * The IncidentCaseLink component: a link to the case of the incident (INCIDENT.CASE_RK).
 */
public class IncidentCaseLinkComponent extends AbstractEntityLinkComponent {

	public static final String COMPONENT_NAME = "IncidentCaseLink";

	public IncidentCaseLinkComponent() {
		super(COMPONENT_NAME);
	}

	@Override
	protected BaseEntity getLinkedEntity(FieldRenderContext rc) {
		// An incident with no case (a missing or blank key) yields null instead of a lookup.
		Long caseKey = EntityGridDataStore.getKey(rc.getUIContext(), DBField.INCIDENT_CASE_RK);
		return caseKey == null ? null : ServiceLocator.getCaseService().getCase(caseKey, true);
	}
}
