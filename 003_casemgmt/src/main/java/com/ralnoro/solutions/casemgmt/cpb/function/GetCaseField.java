/*
 * Binds the shared entity-field lookup of AbstractGetEntityField to cases, adding nothing but the
 * choice of entity type.
 */
package com.ralnoro.solutions.casemgmt.cpb.function;

import com.ralnoro.solutions.casemgmt.domain.EntityType;
import com.ralnoro.solutions.cpb.docs.FunctionArgument;
import com.ralnoro.solutions.cpb.docs.FunctionArguments;
import com.ralnoro.solutions.cpb.docs.FunctionDescription;
import com.ralnoro.solutions.cpb.docs.FunctionExample;
import com.ralnoro.solutions.cpb.docs.FunctionExamples;
import com.ralnoro.solutions.cpb.docs.FunctionReturnType;

@FunctionDescription("Returns a field of the case with the given key (null when there is none or the user may not see it).")
@FunctionReturnType("Object")
@FunctionArguments({ @FunctionArgument(name = "key", type = "Long", description = "The key of the case."),
		@FunctionArgument(name = "fieldName", type = "String", description = "The field, e.g. CASE_DESC or CASE.CASE_DESC.") })
@FunctionExamples(@FunctionExample(description = "Shows a field of the case the screen links to.", code = "  <set name=\"TEMP.VALUE\" value=\"GetCaseField(TEMP.CASE_RK, 'CASE_DESC')\" />\n"))
public class GetCaseField extends AbstractGetEntityField {
	// Apart from the annotations, passing EntityType.CASE here is the sole difference from
	// GetEFileField, which passes EntityType.EFILE to the same superclass constructor.
	public GetCaseField() {
		super(EntityType.CASE);
	}
}
