/*
 * Tells expressions whether an institution key already appears in another row of a user-defined
 * table kept in the UI context. It reads the named field's column through
 * GetParentGenericEntityTableKeys.column. It then compares each row, except the one being edited,
 * with the key after FunctionSupport.toLong conversion.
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

import org.apache.log4j.Logger;

@FunctionDescription("Tells whether another row of a user-defined table held in the UI context names the institution already.")
@FunctionReturnType("Boolean")
@FunctionArguments({ @FunctionArgument(name = "institutionKey", type = "Long", description = "The key of the institution."),
		@FunctionArgument(name = "fieldName", type = "String", description = "The institution field of the table, e.g. X_INSTITUTION.X_INSTITUTION_RK."),
		@FunctionArgument(name = "rowIndex", type = "Integer", description = "The row being edited (-1 or null for a new row).") })
@FunctionExamples(@FunctionExample(description = "Names each institution once on a report.", code = "  <validation test=\"!IsInstitutionUsedAlready(X_INSTITUTION.X_INSTITUTION_RK, 'X_INSTITUTION.X_INSTITUTION_RK', TEMP.ROW_INDEX)\" message=\"x_institution.used.txt\" />\n"))
public class IsInstitutionUsedAlready extends Function {
	private static final Logger LOGGER = Logger.getLogger(IsInstitutionUsedAlready.class);

	@Override
	public Object evaluate(Object... args) throws EvaluationException {
		// All three arguments are required; the row index may be null or -1 for a new row.
		if (args == null || args.length != getArgumentCount()) {
			throw new EvaluationException("IsInstitutionUsedAlready requires 3 parameters, the institution key, the field name and the row index");
		}
		// The column holds one value per row, and its position is the row index compared below.
		List<Object> column = GetParentGenericEntityTableKeys.column(getContext(), String.valueOf(args[1]));
		// A null row index stays null, which excludes no row; -1 matches no row either, so both
		// compare every row.
		Long rowIndex = FunctionSupport.toLong(args[2]);
		boolean used = false;
		for (int row = 0; row < column.size(); row++) {
			// For example, with column [5, 7, 5] and key 5, row index 0 gives true from row 2, and
			// row index 2 gives true from row 0. Key 7 with row index 1 gives false. A null key
			// gives false for every row. Once used is true, || skips the comparison, but the loop
			// still runs to the end.
			used = used || ((rowIndex == null || row != rowIndex.intValue()) && args[0] != null
					&& FunctionSupport.same(FunctionSupport.toLong(column.get(row)), FunctionSupport.toLong(args[0])));
		}
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug(String.format("Institution %s used in %s: %s", args[0], args[1], used));
		}
		return Boolean.valueOf(used);
	}

	public int getArgumentCount() {
		return 3;
	}
}
