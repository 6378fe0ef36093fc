package com.ralnoro.solutions.casemgmt.cpb.component;

import com.ralnoro.solutions.casemgmt.domain.EntityType;
import com.ralnoro.solutions.cpb.runtime.UIContext;

/**
 * The IncidentPartiesGrid component: the parties related to the incident, one row per relationship.
 */
public class IncidentPartiesGridComponent extends AbstractPartyRelationshipGridComponent {

	public static final String COMPONENT_NAME = "IncidentPartiesGrid";

	public IncidentPartiesGridComponent() {
		super(COMPONENT_NAME, "sas-ecm/components/IncidentPartiesGrid");
	}

	@Override
	protected EntityType getParentType(UIContext uiContext) {
		// The parent is always the incident, whatever the context holds.
		return EntityType.INCIDENT;
	}
}
