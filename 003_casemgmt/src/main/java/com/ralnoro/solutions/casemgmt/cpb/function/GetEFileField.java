/*
 * Binds the shared entity-field lookup of AbstractGetEntityField to e-files, adding nothing but
 * the choice of entity type.
 */
package com.ralnoro.solutions.casemgmt.cpb.function;

import com.ralnoro.solutions.casemgmt.domain.EntityType;
import com.ralnoro.solutions.cpb.docs.FunctionArgument;
import com.ralnoro.solutions.cpb.docs.FunctionArguments;
import com.ralnoro.solutions.cpb.docs.FunctionDescription;
import com.ralnoro.solutions.cpb.docs.FunctionExample;
import com.ralnoro.solutions.cpb.docs.FunctionExamples;
import com.ralnoro.solutions.cpb.docs.FunctionReturnType;

@FunctionDescription("Returns a field of the e-file with the given key (null when there is none or the user may not see it).")
@FunctionReturnType("Object")
@FunctionArguments({ @FunctionArgument(name = "key", type = "Long", description = "The key of the e-file."),
		@FunctionArgument(name = "fieldName", type = "String", description = "The field, e.g. EFILE_STATUS_CD or EFILE.EFILE_STATUS_CD.") })
@FunctionExamples(@FunctionExample(description = "Shows a field of the e-file the screen links to.", code = "  <set name=\"TEMP.VALUE\" value=\"GetEFileField(TEMP.EFILE_RK, 'EFILE_STATUS_CD')\" />\n"))
public class GetEFileField extends AbstractGetEntityField {
	// Apart from the annotations, passing EntityType.EFILE here is the sole difference from
	// GetCaseField, which passes EntityType.CASE to the same superclass constructor.
	public GetEFileField() {
		super(EntityType.EFILE);
	}
}
