/*
 * Counts the rows a DataGrid shows by going through the screen definition: the UI definition gives
 * the current screen, the screen gives the grid by name, and the grid produces its rows for this
 * context.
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

import org.apache.log4j.Logger;

@FunctionDescription("Returns the number of rows the named DataGrid on the current screen shows (0 when there is no such grid).")
@FunctionReturnType("Integer")
@FunctionArguments({ @FunctionArgument(name = "gridName", type = "String", description = "The name of the grid.") })
@FunctionExamples(@FunctionExample(description = "Requires at least one account row.", code = "  <validation test=\"!(GetRowCount('X_ACCOUNT.GRID') = 0)\" message=\"account.required.txt\" />\n"))
public class GetRowCount extends Function {
	private static final Logger LOGGER = Logger.getLogger(GetRowCount.class);

	@Override
	public Object evaluate(Object... args) throws EvaluationException {
		if (args == null || args.length != getArgumentCount()) {
			throw new EvaluationException("GetRowCount requires 1 parameter, the DataGrid name");
		}
		// Unlike GetNumberOfCheckboxSelections, this counts every row the grid produces, not only
		// the checked ones.
		UIContext uiContext = getContext();
		DataGrid grid = uiContext.getUIDefinition().getScreenByID(uiContext.getScreenID()).getDataGrid(String.valueOf(args[0]));
		// A name with no grid on the screen yields 0 rather than an error; otherwise getData is
		// called with the context and the size of its result is the count.
		int count = grid == null ? 0 : grid.getData(uiContext).size();
		if (LOGGER.isDebugEnabled()) {
			// The found flag tells a missing grid apart from an empty one, since both log 0 rows.
			LOGGER.debug(String.format("DataGrid %s has %d rows (found: %s)", args[0], count, grid != null));
		}
		return Integer.valueOf(count);
	}

	public int getArgumentCount() {
		return 1;
	}
}
