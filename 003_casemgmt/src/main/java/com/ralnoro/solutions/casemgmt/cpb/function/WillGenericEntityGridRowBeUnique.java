/*
 * Validation function for a grid row dialog that compares the dialog's values for a set of fields
 * with every stored row of the table. Field names are qualified with the table name through
 * FunctionSupport.qualify. The dialog value is read under that name, and the column of all rows
 * under "PARENT." plus that name. A row counts as a duplicate only when it matches on every field,
 * and the row being edited is skipped. The answer is true when no duplicate is found.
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
import com.ralnoro.solutions.cpb.runtime.UIContext;

import java.util.List;

import org.apache.log4j.Logger;

/**
 * The dialog holds the row under TABLE.FIELD and the whole table under PARENT.TABLE.FIELD (see RunScreenValidation).
 */
@FunctionDescription("Tells, in the dialog of a GenericEntityGrid row, whether no other row of the table has the same values as the dialog in all the given fields.")
@FunctionReturnType("Boolean")
@FunctionArguments({ @FunctionArgument(name = "tableName", type = "String", description = "The user-defined table, e.g. X_ACCOUNT."),
		@FunctionArgument(name = "fieldNames", type = "String", description = "The fields that together must be unique, separated by commas."),
		@FunctionArgument(name = "rowIndex", type = "Integer", description = "The row being edited (-1 or null for a new row).") })
@FunctionExamples(@FunctionExample(description = "Refuses a second row for the same account.", code = "  <validation test=\"WillGenericEntityGridRowBeUnique('X_ACCOUNT', 'X_ACCOUNT_ID', TEMP.ROW_INDEX)\" message=\"x_account.duplicate.txt\" />\n"))
public class WillGenericEntityGridRowBeUnique extends Function {
	private static final Logger LOGGER = Logger.getLogger(WillGenericEntityGridRowBeUnique.class);

	@Override
	public Object evaluate(Object... args) throws EvaluationException {
		if (args == null || args.length != getArgumentCount()) {
			throw new EvaluationException("WillGenericEntityGridRowBeUnique requires 3 parameters, the table name, the field names and the row index");
		}
		UIContext uiContext = getContext();
		// The field list is split on commas, with the whitespace around each comma removed. For
		// example, 'A , B' gives A and B.
		String[] fields = String.valueOf(args[1]).split("\\s*,\\s*");
		// A null row index means a new row, so no row is skipped. An index of -1 has the same
		// effect, since no row number equals it.
		Long rowIndex = FunctionSupport.toLong(args[2]);
		// The number of rows is taken from the first field's column only. Shorter columns for
		// other fields are read as null past their end in the comparison below.
		int rowCount = FunctionSupport.toList(uiContext.getValue("PARENT." + FunctionSupport.qualify(String.valueOf(args[0]), fields[0]))).size();
		boolean unique = true;
		// The loop stops at the first duplicate, because unique turns false.
		for (int row = 0; row < rowCount && unique; row++) {
			// same starts false for the edited row, so that row can never count as its own
			// duplicate. For example, with rowIndex 2, row 2 is skipped and rows 0, 1 and 3 are
			// compared.
			boolean same = rowIndex == null || row != rowIndex.intValue();
			for (String field : fields) {
				String name = FunctionSupport.qualify(String.valueOf(args[0]), field);
				List<Object> column = FunctionSupport.toList(uiContext.getValue("PARENT." + name));
				// Once same is false, the && skips the comparison for the remaining fields. Cells
				// beyond a column's end read as null rather than throwing.
				same = same && FunctionSupport.same(row < column.size() ? column.get(row) : null, uiContext.getValue(name));
			}
			// A row that equals the dialog on every field sets unique to false and ends the
			// search.
			unique = !same;
		}
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug(String.format("Row %s of %s unique in %s: %s", rowIndex, args[0], args[1], unique));
		}
		return Boolean.valueOf(unique);
	}

	public int getArgumentCount() {
		return 3;
	}
}
