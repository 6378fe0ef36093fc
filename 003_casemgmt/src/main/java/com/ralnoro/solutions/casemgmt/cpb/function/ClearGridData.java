/*
 * Expression function that empties one grid on the current screen. It finds the DataGrid by name
 * and works out its table prefix. It then replaces every UI context value under that prefix that
 * holds a List with a new empty list, and clears the grid's DataStore. It returns FALSE when the
 * current screen has no such grid and TRUE otherwise.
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
import com.ralnoro.solutions.cpb.screendefs.DataGrid;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * The grid's table is its "tableName" parameter or, without one, its name before the first dot (as in
 * RunScreenValidation).
 */
@FunctionDescription("Empties the rows of the named DataGrid's table in the UI context (each TABLE.FIELD list) and clears the grid's DataStore.")
@FunctionReturnType("Boolean")
@FunctionArguments({ @FunctionArgument(name = "gridName", type = "String", description = "The name of the grid.") })
@FunctionExamples(@FunctionExample(description = "Drops all account rows when the report type changes.", code = "  <call function=\"ClearGridData('X_ACCOUNT.GRID')\" />\n"))
public class ClearGridData extends Function {
	private static final Logger LOGGER = Logger.getLogger(ClearGridData.class);

	@Override
	public Object evaluate(Object... args) throws EvaluationException {
		if (args == null || args.length != getArgumentCount()) {
			throw new EvaluationException("ClearGridData requires 1 parameter, the DataGrid name");
		}
		// A null name becomes the text "null" through String.valueOf rather than failing here.
		String gridName = String.valueOf(args[0]);
		UIContext uiContext = getContext();
		DataGrid grid = uiContext.getUIDefinition().getScreenByID(uiContext.getScreenID()).getDataGrid(gridName);
		if (grid == null) {
			LOGGER.info(String.format("No DataGrid exists with name %s (uiContextId=%s, screenId=%s)", gridName,
					uiContext.getUIContextId(), uiContext.getScreenID()));
			return Boolean.FALSE;
		}
		Object tableName = grid.getParameters(uiContext).get("tableName");
		// Example: grid X_ACCOUNT.GRID without a tableName parameter gives the prefix
		// "X_ACCOUNT.", and a name with no dot gives the whole name plus a dot, since
		// substringBefore returns the whole string when the separator is absent.
		String prefix = (tableName == null ? StringUtils.substringBefore(gridName, ".") : tableName) + ".";
		for (Map.Entry<String, Object> entry : uiContext.getEntrySet()) {
			// Only List values are reset, so single values under the same prefix keep their
			// contents; the trailing dot in the prefix keeps an entry such as X_ACCOUNT2.F out.
			if (entry.getKey().startsWith(prefix) && entry.getValue() instanceof List<?>) {
				uiContext.setValue(entry.getKey(), new ArrayList<Object>());
			}
		}
		if (grid.getDataStore() != null) {
			grid.getDataStore().clearData();
		}
		if (LOGGER.isInfoEnabled()) {
			LOGGER.info(String.format("Cleared the %s rows of DataGrid %s", prefix, gridName));
		}
		return Boolean.TRUE;
	}

	public int getArgumentCount() {
		return 1;
	}
}
