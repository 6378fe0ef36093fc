package com.ralnoro.solutions.casemgmt.cpb.component;

import com.ralnoro.solutions.cpb.runtime.component.ComponentDefinition;

/**
 * The definition of the related-parties grids (CasePartiesGrid, IncidentPartiesGrid, LinkedPartiesGrid): they need the reference table of the relationship types.
 */
public class RelatedPartiesGridComponentDefinition extends ComponentDefinition {

	public RelatedPartiesGridComponentDefinition(String componentName) {
		// One definition serves several grids, so the component name is passed in. The grids share
		// the relationshipTypeTable parameter.
		super(componentName, "relationshipTypeTable");
	}
}
