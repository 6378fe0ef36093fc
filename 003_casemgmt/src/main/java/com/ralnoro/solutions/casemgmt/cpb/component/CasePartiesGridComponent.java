package com.ralnoro.solutions.casemgmt.cpb.component;

import com.ralnoro.solutions.casemgmt.domain.EntityType;
import com.ralnoro.solutions.cpb.runtime.UIContext;

/**
 * The CasePartiesGrid component: the parties related to the case, one row per relationship.
 */
public class CasePartiesGridComponent extends AbstractPartyRelationshipGridComponent {

	public static final String COMPONENT_NAME = "CasePartiesGrid";

	public CasePartiesGridComponent() {
		super(COMPONENT_NAME, "sas-ecm/components/CasePartiesGrid");
	}

	@Override
	protected EntityType getParentType(UIContext uiContext) {
		return EntityType.CASE;
	}
}
