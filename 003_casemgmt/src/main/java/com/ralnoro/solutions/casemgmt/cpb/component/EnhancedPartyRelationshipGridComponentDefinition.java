package com.ralnoro.solutions.casemgmt.cpb.component;

import com.ralnoro.solutions.cpb.runtime.component.ComponentDefinition;

/**
 * The definition of the EnhancedPartyRelationshipGrid: the relationship types, the table of the relationship details, its party key field and the screen editing them.
 */
public class EnhancedPartyRelationshipGridComponentDefinition extends ComponentDefinition {

	public EnhancedPartyRelationshipGridComponentDefinition() {
		// The names after the component name are the parameters the EnhancedPartyRelationshipGrid
		// takes, in this order.
		super("EnhancedPartyRelationshipGrid", "relationshipTypeTable", "tableName", "partyKeyField",
				"dialogScreenId");
	}
}
