/*
 * Binds AbstractGetEntityField to the incident entity type. Unlike the financial item variant, it
 * overrides no lookup, so reading the incident and its field is left entirely to the base class.
 */
package com.ralnoro.solutions.casemgmt.cpb.function;

import com.ralnoro.solutions.casemgmt.domain.EntityType;
import com.ralnoro.solutions.cpb.docs.FunctionArgument;
import com.ralnoro.solutions.cpb.docs.FunctionArguments;
import com.ralnoro.solutions.cpb.docs.FunctionDescription;
import com.ralnoro.solutions.cpb.docs.FunctionExample;
import com.ralnoro.solutions.cpb.docs.FunctionExamples;
import com.ralnoro.solutions.cpb.docs.FunctionReturnType;

@FunctionDescription("Returns a field of the incident with the given key (null when there is none or the user may not see it).")
@FunctionReturnType("Object")
@FunctionArguments({ @FunctionArgument(name = "key", type = "Long", description = "The key of the incident."),
		@FunctionArgument(name = "fieldName", type = "String", description = "The field, e.g. INCIDENT_DESC or INCIDENT.INCIDENT_DESC.") })
@FunctionExamples(@FunctionExample(description = "Shows a field of the incident the screen links to.", code = "  <set name=\"TEMP.VALUE\" value=\"GetIncidentField(TEMP.INCIDENT_RK, 'INCIDENT_DESC')\" />\n"))
public class GetIncidentField extends AbstractGetEntityField {
	// EntityType.INCIDENT is the only thing this class supplies. The keys and field names it
	// accepts are whatever the base class accepts for that type.
	public GetIncidentField() {
		super(EntityType.INCIDENT);
	}
}
