/*
 * Offers type-ahead items from the rows of a table attached to a stored entity. The same
 * GetGenericDataAsMapList helpers derive the table from the field argument, load the rows for the
 * entity type name and key, and apply the filter. The field's non-null values are then collected
 * as distinct sorted texts.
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
import java.util.Map;
import java.util.TreeSet;

import org.apache.log4j.Logger;

@FunctionDescription("Returns the distinct values of a field of a user-defined table of a stored entity in the rows that pass the filter, as sorted texts (the items a type-ahead field offers).")
@FunctionReturnType("List")
@FunctionArguments({ @FunctionArgument(name = "objectName", type = "String", description = "CASE, INCIDENT, PARTY, RR or EFILE."),
		@FunctionArgument(name = "key", type = "Long", description = "The key of the entity."),
		@FunctionArgument(name = "fieldName", type = "String", description = "The qualified field."),
		@FunctionArgument(name = "filter", type = "String", description = "FIELD=VALUE: only the rows whose field has the value (blank: all rows).") })
@FunctionExamples(@FunctionExample(description = "Offers the account ids of the report while the user types.", code = "  <set name=\"TEMP.ITEMS\" value=\"GetFilteredGenericDataTypeAheadItems('RR', RR.RR_RK, 'X_ACCOUNT.X_ACCOUNT_ID', '')\" />\n"))
public class GetFilteredGenericDataTypeAheadItems extends Function {
	private static final Logger LOGGER = Logger.getLogger(GetFilteredGenericDataTypeAheadItems.class);

	@Override
	public Object evaluate(Object... args) throws EvaluationException {
		if (args == null || args.length != getArgumentCount()) {
			throw new EvaluationException("GetFilteredGenericDataTypeAheadItems requires 4 parameters, the entity type name, its key, the field name and the filter");
		}
		String tableName = GetGenericDataAsMapList.tableOf(args[2]);
		// TreeSet removes duplicates and sorts by String order, which compares character by
		// character, so numbers sort as text: 10 comes before 9.
		TreeSet<String> items = new TreeSet<String>();
		for (Map<String, Object> row : GetGenericDataAsMapList.filter(GetGenericDataAsMapList.getRows(args[0], args[1], tableName), tableName, args[3])) {
			// Rows without the field, or with null in it, add nothing, so no item reads "null".
			if (row.get(String.valueOf(args[2])) != null) {
				items.add(row.get(String.valueOf(args[2])).toString());
			}
		}
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug(String.format("%d items of %s", items.size(), args[2]));
		}
		// Copied into an ArrayList to match the declared List return type, keeping the sorted
		// order.
		return new ArrayList<String>(items);
	}

	public int getArgumentCount() {
		return 4;
	}
}
