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

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Builds grid rows from the list-valued context values whose names start with the prefix: row i holds the
 * i-th element of each list under the list's name, and its position under "rowIndex". The list returned is a
 * new one that callers may change; with no context current it is empty.
 */
@FunctionDescription("Returns the rows of a table held in the UI context as lists, one list per TABLE.FIELD column.")
@FunctionReturnType("List")
@FunctionArguments({ @FunctionArgument(name = "prefix", type = "String", description = "The table name followed by a dot.") })
@FunctionExamples(@FunctionExample(description = "Binds a grid to the rows of table X_ACCOUNT.", code = "  <datastore data=\"GetGridDataFromContext('X_ACCOUNT.')\" />\n"))
public class GetGridDataFromContext extends Function {
	private static final Logger LOGGER = Logger.getLogger(GetGridDataFromContext.class);

	private static final String ROW_INDEX = "rowIndex";

	@Override
	public Object evaluate(Object... args) throws EvaluationException {
		if (args == null || args.length != getArgumentCount()) {
			throw new EvaluationException("GetGridDataFromContext requires 1 parameter, the table name followed by a dot");
		}
		String prefix = String.valueOf(args[0]);
		List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
		UIContext uiContext = getContext();
		// No current context gives an empty list and a warning, not an exception.
		if (uiContext == null) {
			LOGGER.warn("No UI context to read " + prefix + " rows from");
			return rows;
		}
		for (Map.Entry<String, Object> entry : uiContext.getEntrySet()) {
			// Values that are not lists are skipped. Without a trailing dot, the prefix X_ACCOUNT
			// would also take X_ACCOUNT_HIST columns.
			if (entry.getKey().startsWith(prefix) && entry.getValue() instanceof List<?>) {
				List<?> column = (List<?>) entry.getValue();
				for (int i = 0; i < column.size(); i++) {
					// The row index is set once, when column i first reaches that row. Shorter
					// columns leave later rows without their key.
					if (i == rows.size()) {
						rows.add(new HashMap<String, Object>());
						rows.get(i).put(ROW_INDEX, Integer.valueOf(i));
					}
					rows.get(i).put(entry.getKey(), column.get(i));
				}
			}
		}
		return rows;
	}

	public int getArgumentCount() {
		return 1;
	}
}
