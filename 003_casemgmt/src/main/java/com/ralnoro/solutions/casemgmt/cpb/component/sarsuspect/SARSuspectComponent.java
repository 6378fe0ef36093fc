/*
 * Supplies the parties that the suspect dropdown offers. It reads the parent object's key and name
 * from the UI context and resolves the name to an entity type. It then fetches the party
 * relationships of that case or incident and hands them to the inherited getParties(List), which
 * turns them into parties. Any other parent type, or a missing key or name, leaves the
 * relationship list empty.
 */
package com.ralnoro.solutions.casemgmt.cpb.component.sarsuspect;

import com.ralnoro.solutions.casemgmt.cpb.component.EntityGridDataStore;
import com.ralnoro.solutions.casemgmt.cpb.component.LinkedPartyDropdownComponent;
import com.ralnoro.solutions.casemgmt.dao.util.DBField;
import com.ralnoro.solutions.casemgmt.domain.EntityRelationship;
import com.ralnoro.solutions.casemgmt.domain.EntityType;
import com.ralnoro.solutions.casemgmt.domain.Party;
import com.ralnoro.solutions.casemgmt.service.ServiceLocator;
import com.ralnoro.solutions.cpb.runtime.EvaluationException;
import com.ralnoro.solutions.cpb.runtime.UIContext;

import java.util.ArrayList;
import java.util.List;

/**
 * The SARSuspect component of a suspicious activity report: the choice of the suspect among the
 * parties of the case or incident the report is about (RR.PARENT_OBJECT_NM and RR.PARENT_OBJECT_RK).
 */
public class SARSuspectComponent extends LinkedPartyDropdownComponent {

	public static final String COMPONENT_NAME = "SARSuspect";

	public SARSuspectComponent() {
		super(COMPONENT_NAME);
	}

	@Override
	protected List<Party> getParties(UIContext uiContext) throws EvaluationException {
		// EntityGridDataStore.getKey reads the key from the context; a null key skips both service
		// calls below.
		Long parentKey = EntityGridDataStore.getKey(uiContext, DBField.RR_PARENT_OBJECT_RK);
		Object parentName = uiContext.getValue(DBField.RR_PARENT_OBJECT_NM.getQualifiedFieldName());
		// A missing name gives a null type, which matches neither branch, so no service is called.
		EntityType parentType = parentName == null ? null : EntityType.find(parentName.toString());
		List<EntityRelationship> relationships = new ArrayList<EntityRelationship>();
		if (parentKey != null && parentType == EntityType.CASE) {
			relationships = ServiceLocator.getCaseService().getCasePartyRelationships(parentKey);
		} else if (parentKey != null && parentType == EntityType.INCIDENT) {
			relationships = ServiceLocator.getIncidentService().getIncidentPartyRelationships(parentKey);
		}
		// This is still called when no branch matched, with the empty list.
		return getParties(relationships);
	}
}
