/*
 * Renders a choice of the parties linked to the screen's case or incident, where the field's value
 * is the chosen party's key. getParties(UIContext) picks the parent by which key is present and
 * collects its party relationships. The static getParties removes repeated party keys and loads
 * the parties. render then writes one option per party, or, when the field is read-only, only the
 * label of the chosen party.
 */
package com.ralnoro.solutions.casemgmt.cpb.component;

import com.ralnoro.solutions.casemgmt.domain.EntityRelationship;
import com.ralnoro.solutions.casemgmt.domain.EntityType;
import com.ralnoro.solutions.casemgmt.domain.Party;
import com.ralnoro.solutions.casemgmt.service.ServiceLocator;
import com.ralnoro.solutions.casemgmt.util.DomainUtil;
import com.ralnoro.solutions.cpb.runtime.EvaluationException;
import com.ralnoro.solutions.cpb.runtime.UIContext;
import com.ralnoro.solutions.cpb.web.runtime.FieldRenderContext;
import com.ralnoro.solutions.cpb.web.runtime.component.WebScreenComponent;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

/**
 * The LinkedPartyDropdown component: a choice among the parties linked to the screen's case or
 * incident; the field holds the chosen party's key. Read-only, the chosen party is shown.
 */
public class LinkedPartyDropdownComponent extends WebScreenComponent {

	public static final String COMPONENT_NAME = "LinkedPartyDropdown";

	public LinkedPartyDropdownComponent() {
		super(COMPONENT_NAME);
	}

	protected LinkedPartyDropdownComponent(String name) {
		super(name);
	}

	/** The parties to choose from: those of the screen's case, else of its incident. */
	protected List<Party> getParties(UIContext uiContext) throws EvaluationException {
		List<EntityRelationship> relationships = new ArrayList<EntityRelationship>();
		// The case key is tried first, so a context holding both a case key and an incident key
		// lists the case's parties. With neither key, the list is empty.
		Long key = EntityGridDataStore.getKey(uiContext, EntityType.CASE.getPrimaryKeyField());
		if (key != null) {
			relationships = ServiceLocator.getCaseService().getCasePartyRelationships(key);
		} else if ((key = EntityGridDataStore.getKey(uiContext, EntityType.INCIDENT.getPrimaryKeyField())) != null) {
			relationships = ServiceLocator.getIncidentService().getIncidentPartyRelationships(key);
		}
		return getParties(relationships);
	}

	protected static List<Party> getParties(List<EntityRelationship> relationships) {
		return ServiceLocator.getPartyService().getEntities(
				new ArrayList<Long>(new LinkedHashSet<Long>(DomainUtil.getEntityRelationshipKeys(relationships))), true);
	}

	@Override
	public void render(FieldRenderContext rc) throws IOException, EvaluationException {
		String name = rc.getField().getName();
		Object value = rc.getUIContext().getValue(name);
		// A null value becomes an empty string, so no party key matches it. Keys are compared as
		// strings, so a Long 42 and a String "42" match.
		String selected = value == null ? "" : value.toString();
		StringBuilder html = new StringBuilder();
		for (Party party : getParties(rc.getUIContext())) {
			String label = party.getId() + (party.getField("PARTY.PARTY_FULL_NM") == null ? "" : " " + party.getField("PARTY.PARTY_FULL_NM"));
			boolean chosen = selected.equals(party.getKey().toString());
			if (rc.isFieldReadOnly()) {
				html.append(chosen ? escape(label) : "");
			} else {
				html.append("<option value=\"" + party.getKey() + "\"" + (chosen ? " selected" : "") + ">" + escape(label) + "</option>");
			}
		}
		// Editable output starts with an empty option, so the field can be left unset or cleared.
		rc.getOut().print(rc.isFieldReadOnly() ? html.toString()
				: "<select id=\"" + escape(name) + "\" name=\"" + escape(name) + "\"><option value=\"\"></option>" + html + "</select>");
	}
}
