/*
 * Builds value-to-label pairs from the rows of a table attached to a stored entity, using the same
 * GetGenericDataAsMapList helpers as GetFilteredGenericDataEntryValue. The table comes from the
 * value field, and the rows are loaded for the entity type name and key. They are then narrowed by
 * the filter argument, and every remaining row adds one pair.
 */
package com.ralnoro.solutions.casemgmt.cpb.function;

import com.ralnoro.solutions.cpb.docs.FunctionArgument;
import com.ralnoro.solutions.cpb.docs.FunctionArguments;
import com.ralnoro.solutions.cpb.docs.FunctionDescription;
import com.ralnoro.solutions.cpb.docs.FunctionExample;
import com.ralnoro.solutions.cpb.docs.FunctionExamples;
import com.ralnoro.solutions.cpb.docs.FunctionReturnType;
import com.ralnoro.solutions.cpb.expr.function.Function;
import com.ralnoro.solutions.cpb.runtime.EvaluationException;

import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.log4j.Logger;

@FunctionDescription("Returns the value and label fields of the rows of a user-defined table of a stored entity that pass the filter, as value to label, in row order (for a drop-down).")
@FunctionReturnType("Map")
@FunctionArguments({ @FunctionArgument(name = "objectName", type = "String", description = "CASE, INCIDENT, PARTY, RR or EFILE."),
		@FunctionArgument(name = "key", type = "Long", description = "The key of the entity."),
		@FunctionArgument(name = "valueField", type = "String", description = "The qualified field of the values."),
		@FunctionArgument(name = "labelField", type = "String", description = "The qualified field of the labels."),
		@FunctionArgument(name = "filter", type = "String", description = "FIELD=VALUE: only the rows whose field has the value (blank: all rows).") })
@FunctionExamples(@FunctionExample(description = "Offers the suspects of the report.", code = "  <set name=\"TEMP.SUSPECTS\" value=\"GetFilteredGenericDataLabelValues('RR', RR.RR_RK, 'X_SUSPECT.X_SUSPECT_RK', 'X_SUSPECT.X_FULL_NM', '')\" />\n"))
public class GetFilteredGenericDataLabelValues extends Function {
	private static final Logger LOGGER = Logger.getLogger(GetFilteredGenericDataLabelValues.class);

	@Override
	public Object evaluate(Object... args) throws EvaluationException {
		if (args == null || args.length != getArgumentCount()) {
			throw new EvaluationException("GetFilteredGenericDataLabelValues requires 5 parameters, the entity type name, its key, the value field, the label field and the filter");
		}
		// Only the value field decides the table; the label field is read from the same rows.
		String tableName = GetGenericDataAsMapList.tableOf(args[2]);
		// LinkedHashMap keeps the pairs in row order.
		LinkedHashMap<String, String> labelValues = new LinkedHashMap<String, String>();
		for (Map<String, Object> row : GetGenericDataAsMapList.filter(GetGenericDataAsMapList.getRows(args[0], args[1], tableName), tableName, args[4])) {
			// String.valueOf turns a missing field into the text "null" rather than skipping the
			// row. Unlike GetDropdownListFromFieldValues, a repeated value overwrites its label
			// but keeps its first position, because put on an existing LinkedHashMap key keeps
			// insertion order. For example, rows (1, A), (2, B), (1, C) give {1=C, 2=B}.
			labelValues.put(String.valueOf(row.get(String.valueOf(args[2]))), String.valueOf(row.get(String.valueOf(args[3]))));
		}
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug(String.format("%s of %s %s: %s", tableName, args[0], args[1], labelValues));
		}
		return labelValues;
	}

	public int getArgumentCount() {
		return 5;
	}
}
