/*
 * Offers a CPB expression function that reads one field of a party by key; the lookup and the
 * handling of the field name live in AbstractGetEntityField.
 */
package com.ralnoro.solutions.casemgmt.cpb.function;

import com.ralnoro.solutions.casemgmt.domain.EntityType;
import com.ralnoro.solutions.cpb.docs.FunctionArgument;
import com.ralnoro.solutions.cpb.docs.FunctionArguments;
import com.ralnoro.solutions.cpb.docs.FunctionDescription;
import com.ralnoro.solutions.cpb.docs.FunctionExample;
import com.ralnoro.solutions.cpb.docs.FunctionExamples;
import com.ralnoro.solutions.cpb.docs.FunctionReturnType;

@FunctionDescription("Returns a field of the party with the given key (null when there is none or the user may not see it).")
@FunctionReturnType("Object")
@FunctionArguments({ @FunctionArgument(name = "key", type = "Long", description = "The key of the party."),
		@FunctionArgument(name = "fieldName", type = "String", description = "The field, e.g. PARTY_FULL_NM or PARTY.PARTY_FULL_NM.") })
@FunctionExamples(@FunctionExample(description = "Shows a field of the party the screen links to.", code = "  <set name=\"TEMP.VALUE\" value=\"GetPartyField(TEMP.PARTY_RK, 'PARTY_FULL_NM')\" />\n"))
public class GetPartyField extends AbstractGetEntityField {
	// Passing EntityType.PARTY is all this class adds; it tells the inherited code which kind of
	// entity the key belongs to.
	public GetPartyField() {
		super(EntityType.PARTY);
	}
}
