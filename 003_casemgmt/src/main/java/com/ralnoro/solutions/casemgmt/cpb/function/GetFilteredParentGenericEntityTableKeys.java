/*
 * Rebuilds the rows of a parent user-defined table from list-valued entries of the UI context,
 * filters them with GetGenericDataAsMapList.filter and returns the key field's value from each row
 * that passes. The table name is the part of the key field before its first dot. Context names are
 * matched against it with any PARENT. prefix removed, and row i collects the i-th element of every
 * matching column.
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

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

@FunctionDescription("Returns the keys of the rows of a parent user-defined table held in the UI context whose other field has the given value.")
@FunctionReturnType("List")
@FunctionArguments({ @FunctionArgument(name = "keyField", type = "String", description = "The key field of the parent table, e.g. X_SUSPECT.X_SUSPECT_RK."),
		@FunctionArgument(name = "filter", type = "String", description = "FIELD=VALUE: only the rows whose field has the value (blank: all rows).") })
@FunctionExamples(@FunctionExample(description = "Offers only the suspects that are organisations.", code = "  <set name=\"TEMP.SUSPECT_KEYS\" value=\"GetFilteredParentGenericEntityTableKeys('X_SUSPECT.X_SUSPECT_RK', 'X_INDIVIDUAL_FLG=false')\" />\n"))
public class GetFilteredParentGenericEntityTableKeys extends Function {
	private static final Logger LOGGER = Logger.getLogger(GetFilteredParentGenericEntityTableKeys.class);

	@Override
	public Object evaluate(Object... args) throws EvaluationException {
		if (args == null || args.length != getArgumentCount()) {
			throw new EvaluationException("GetFilteredParentGenericEntityTableKeys requires 2 parameters, the key field of the parent table and the filter");
		}
		String keyField = String.valueOf(args[0]);
		String tableName = GetGenericDataAsMapList.tableOf(keyField);
		List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
		for (Map.Entry<String, Object> entry : getContext().getEntrySet()) {
			// When both PARENT.X and X are present, only the PARENT. entry is used. The unprefixed
			// entry is skipped whenever the prefixed name exists, so the parent's value wins
			// whatever the order of the entry set.
			String name = entry.getKey().startsWith("PARENT.") ? entry.getKey().substring("PARENT.".length()) : entry.getKey();
			if (name.startsWith(tableName + ".") && (entry.getKey().startsWith("PARENT.") || !getContext().containsKey("PARENT." + name))) {
				List<Object> values = FunctionSupport.toList(entry.getValue());
				for (int i = 0; i < values.size(); i++) {
					// A row is added only when a longer column reaches it, so a shorter column
					// leaves the later rows without that field.
					if (i == rows.size()) {
						rows.add(new HashMap<String, Object>());
					}
					rows.get(i).put(name, values.get(i));
				}
			}
		}
		List<Object> keys = new ArrayList<Object>();
		for (Map<String, Object> row : GetGenericDataAsMapList.filter(rows, tableName, args[1])) {
			// The key is read under the key field exactly as passed, and rows with no value for it
			// are left out. Example: take columns X_SUSPECT.X_SUSPECT_RK [1, 2] and
			// X_SUSPECT.X_INDIVIDUAL_FLG [true, false], with the filter field qualified to
			// X_SUSPECT.X_INDIVIDUAL_FLG. The filter X_INDIVIDUAL_FLG=false keeps the second row
			// and returns [2].
			if (row.get(keyField) != null) {
				keys.add(row.get(keyField));
			}
		}
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug(String.format("%s where %s: %s", keyField, args[1], keys));
		}
		return keys;
	}

	public int getArgumentCount() {
		return 2;
	}
}
