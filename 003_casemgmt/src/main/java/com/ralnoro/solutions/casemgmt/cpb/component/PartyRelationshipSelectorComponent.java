package com.ralnoro.solutions.casemgmt.cpb.component;

import com.ralnoro.solutions.casemgmt.service.ServiceLocator;
import com.ralnoro.solutions.cpb.runtime.EvaluationException;
import com.ralnoro.solutions.cpb.web.runtime.FieldRenderContext;
import com.ralnoro.solutions.cpb.web.runtime.component.WebScreenComponent;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;

/**
 * The PartyRelationshipSelector component: a check box for each relationship type of the reference
 * table given by the parameter "relationshipTypeTable"; the field holds the checked codes (a list, or
 * one code). Read-only, the names of the checked types are shown.
 */
public class PartyRelationshipSelectorComponent extends WebScreenComponent {

	public static final String COMPONENT_NAME = "PartyRelationshipSelector";

	public PartyRelationshipSelectorComponent() {
		super(COMPONENT_NAME);
	}

	@Override
	public void render(FieldRenderContext rc) throws IOException, EvaluationException {
		String name = rc.getField().getName();
		Object value = rc.getUIContext().getValue(name);
		// A single code is wrapped and null becomes empty, so the checks below handle all three
		// cases alike.
		Collection<?> checked = value instanceof Collection ? (Collection<?>) value
				: value == null ? Collections.emptyList() : Collections.singletonList(value);
		String table = rc.getParameters().getStringValue("relationshipTypeTable", null);
		// Without a table there is no list of types to show, so rendering stops with an error
		// rather than drawing an empty selector.
		if (table == null) {
			throw new EvaluationException("The PartyRelationshipSelector of " + name + " needs the parameter relationshipTypeTable");
		}
		StringBuilder html = new StringBuilder();
		for (Map.Entry<String, String> type : ServiceLocator.getReferenceTableService().getReferenceTableValues(table, false).entrySet()) {
			// contains compares with equals, so the field must hold the codes as strings equal to
			// the table keys. A number 1 does not match the key "1".
			boolean on = checked.contains(type.getKey());
			if (rc.isFieldReadOnly()) {
				// The separator is added only once something has been written, giving for example
				// "Owner, Witness" with no leading comma.
				html.append(on ? (html.length() > 0 ? ", " : "") + escape(type.getValue()) : "");
			} else {
				// Each box is posted under the field name with its code. Unchecked boxes are not
				// posted, so the field receives only the checked codes.
				html.append("<label><input type=\"checkbox\" name=\"" + escape(name) + "\" value=\"" + escape(type.getKey()) + "\""
						+ (on ? " checked" : "") + "/>" + escape(type.getValue()) + "</label> ");
			}
		}
		rc.getOut().print(html);
	}
}
