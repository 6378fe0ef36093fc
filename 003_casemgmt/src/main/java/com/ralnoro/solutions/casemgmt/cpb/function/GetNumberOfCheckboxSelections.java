/*
 * Counts the checked rows of a DataGrid by reading the grid's selection straight from the UI
 * context under the grid's name, without consulting the screen definition or the grid's data.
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

import java.util.Collection;

import org.apache.log4j.Logger;

/** A grid's selection is the value under the grid's name in the UI context: a list of row keys for checkbox grids. */
@FunctionDescription("Returns how many rows are checked in the named DataGrid (0 when none).")
@FunctionReturnType("Integer")
@FunctionArguments({ @FunctionArgument(name = "gridName", type = "String", description = "The name of the grid.") })
@FunctionExamples(@FunctionExample(description = "Enables a button only when rows are checked.", code = "  <field name=\"TEMP.REMOVE\" enabled=\"!(GetNumberOfCheckboxSelections('TEMP.PARTY.GRID') = 0)\" />\n"))
public class GetNumberOfCheckboxSelections extends Function {
	private static final Logger LOGGER = Logger.getLogger(GetNumberOfCheckboxSelections.class);

	@Override
	public Object evaluate(Object... args) throws EvaluationException {
		// Exactly one argument, the grid name, is accepted.
		if (args == null || args.length != getArgumentCount()) {
			throw new EvaluationException("GetNumberOfCheckboxSelections requires 1 parameter, the DataGrid name");
		}
		Object selection = getContext().getValue(String.valueOf(args[0]));
		// A collection counts by its size, so three checked keys give 3; null or an empty string
		// means nothing is checked and gives 0; any other single value, such as the key "17" when
		// only one box is ticked, counts as 1.
		int count = selection instanceof Collection<?> ? ((Collection<?>) selection).size()
				: selection == null || "".equals(selection) ? 0 : 1;
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug(String.format("DataGrid %s has %d rows checked", args[0], count));
		}
		// Boxed as Integer for the expression engine.
		return Integer.valueOf(count);
	}

	public int getArgumentCount() {
		return 1;
	}
}
