package com.ralnoro.solutions.casemgmt.cpb.runtime;

import com.ralnoro.solutions.casemgmt.domain.EntityType;

/**
 * The screens of a party (subject): its fields, its cases and incidents, linked and identical parties, comments and history.
 */
public class PartyUIDefinitionType extends AppUIDefinitionType {

	/**
	 * These names are added to the built-in components. The variables are the fields of PARTY.
	 */
	public PartyUIDefinitionType() {
		super(EntityType.PARTY, "PartyEntitiesGrid", "LinkedPartiesGrid", "IdenticalPartiesGrid",
				"LinkedPartyDropdown", "PartyRelationshipSelector", "ReportsGrid", "GenericEntityGrid", "SelectableDataGrid",
				"FileEditor", "Comments", "EntityEventGrid");
	}
}
