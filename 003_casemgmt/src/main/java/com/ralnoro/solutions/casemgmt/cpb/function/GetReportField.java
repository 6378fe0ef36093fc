/*
 * Offers a CPB expression function that reads one field of a report by key; the lookup and the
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

@FunctionDescription("Returns a field of the report with the given key (null when there is none or the user may not see it).")
@FunctionReturnType("Object")
@FunctionArguments({ @FunctionArgument(name = "key", type = "Long", description = "The key of the report."),
		@FunctionArgument(name = "fieldName", type = "String", description = "The field, e.g. RR_STATUS_CD or RR.RR_STATUS_CD.") })
@FunctionExamples(@FunctionExample(description = "Shows a field of the report the screen links to.", code = "  <set name=\"TEMP.VALUE\" value=\"GetReportField(TEMP.RR_RK, 'RR_STATUS_CD')\" />\n"))
public class GetReportField extends AbstractGetEntityField {
	// Passing EntityType.RR is all this class adds; it tells the inherited code which kind of
	// entity the key belongs to.
	public GetReportField() {
		super(EntityType.RR);
	}
}
