/*
 * Reads one cell of a stored entity's user-defined table. It loads the rows with
 * GetGenericDataAsMapList.getRows for the table named by the part of the field before the dot. It
 * then picks the requested row and reads the column under the field name. Each call loads the
 * entity's rows afresh.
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

@FunctionDescription("Returns the value of a field of a user-defined table of a stored entity in the given row (null past the last row).")
@FunctionReturnType("Object")
@FunctionArguments({ @FunctionArgument(name = "objectName", type = "String", description = "CASE, INCIDENT, PARTY, RR or EFILE."),
		@FunctionArgument(name = "key", type = "Long", description = "The key of the entity."),
		@FunctionArgument(name = "fieldName", type = "String", description = "The qualified field, e.g. X_ACCOUNT.X_BALANCE_AMT."),
		@FunctionArgument(name = "rowIndex", type = "Integer", description = "The row, 0 for the first.") })
@FunctionExamples(@FunctionExample(description = "Shows the first account of the report.", code = "  <set name=\"TEMP.ACCOUNT\" value=\"GetGenericDataEntryValue('RR', TEMP.RR_RK, 'X_ACCOUNT.X_ACCOUNT_ID', 0)\" />\n"))
public class GetGenericDataEntryValue extends Function {
	private static final Logger LOGGER = Logger.getLogger(GetGenericDataEntryValue.class);

	@Override
	public Object evaluate(Object... args) throws EvaluationException {
		if (args == null || args.length != getArgumentCount()) {
			throw new EvaluationException("GetGenericDataEntryValue requires 4 parameters, the entity type name, its key, the field name and the row index");
		}
		// The table name comes from the field argument, so the field must be qualified. An
		// unqualified name is taken whole as the table name.
		List<Map<String, Object>> rows = GetGenericDataAsMapList.getRows(args[0], args[1], GetGenericDataAsMapList.tableOf(args[2]));
		int row = FunctionSupport.toLong(args[3]).intValue();
		// An index below 0, or at or past the row count, gives null. A missing entity also gives
		// null, because getRows then returns no rows. Example: with 2 rows, index 2 returns null.
		Object value = row >= 0 && row < rows.size() ? rows.get(row).get(String.valueOf(args[2])) : null;
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug(String.format("%s[%d] of %s %s = %s", args[2], row, args[0], args[1], value));
		}
		return value;
	}

	public int getArgumentCount() {
		return 4;
	}
}
