/*
 * Reads one field from the rows of a table attached to a stored entity, using the static helpers
 * of GetGenericDataAsMapList for each step. tableOf derives the table from the field argument, and
 * getRows loads that table's rows for the entity type name and key. filter then narrows them by
 * the filter argument, and only the first remaining row is read.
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

import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

@FunctionDescription("Returns the value of a field of a user-defined table of a stored entity in the first row that passes the filter (null when none does).")
@FunctionReturnType("Object")
@FunctionArguments({ @FunctionArgument(name = "objectName", type = "String", description = "CASE, INCIDENT, PARTY, RR or EFILE."),
		@FunctionArgument(name = "key", type = "Long", description = "The key of the entity."),
		@FunctionArgument(name = "fieldName", type = "String", description = "The qualified field, e.g. X_ACCOUNT.X_BALANCE_AMT."),
		@FunctionArgument(name = "filter", type = "String", description = "FIELD=VALUE: only the rows whose field has the value (blank: all rows).") })
@FunctionExamples(@FunctionExample(description = "Shows the balance of one account.", code = "  <set name=\"TEMP.BALANCE\" value=\"GetFilteredGenericDataEntryValue('RR', TEMP.RR_RK, 'X_ACCOUNT.X_BALANCE_AMT', 'X_ACCOUNT_ID=' + TEMP.ACCOUNT_ID)\" />\n"))
public class GetFilteredGenericDataEntryValue extends Function {
	private static final Logger LOGGER = Logger.getLogger(GetFilteredGenericDataEntryValue.class);

	@Override
	public Object evaluate(Object... args) throws EvaluationException {
		if (args == null || args.length != getArgumentCount()) {
			throw new EvaluationException("GetFilteredGenericDataEntryValue requires 4 parameters, the entity type name, its key, the field name and the filter");
		}
		// The table is derived from the field argument instead of being passed separately. The
		// same tableName both selects the rows and is handed to filter.
		String tableName = GetGenericDataAsMapList.tableOf(args[2]);
		List<Map<String, Object>> rows = GetGenericDataAsMapList.filter(GetGenericDataAsMapList.getRows(args[0], args[1], tableName), tableName, args[3]);
		// The row is read with the field argument exactly as given, so that text must match the
		// key the row uses. With several matching rows the first one wins; no rows, or a row
		// without that key, give null.
		Object value = rows.isEmpty() ? null : rows.get(0).get(String.valueOf(args[2]));
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug(String.format("%s where %s of %s %s = %s", args[2], args[3], args[0], args[1], value));
		}
		return value;
	}

	public int getArgumentCount() {
		return 4;
	}
}
