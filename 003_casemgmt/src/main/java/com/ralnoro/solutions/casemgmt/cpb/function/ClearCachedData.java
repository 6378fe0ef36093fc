/*
 * Expression function that walks every screen of the UI definition and clears the data of each
 * DataGrid that has a DataStore. It returns whether at least one store was cleared.
 */
package com.ralnoro.solutions.casemgmt.cpb.function;

import com.ralnoro.solutions.cpb.docs.FunctionDescription;
import com.ralnoro.solutions.cpb.docs.FunctionExample;
import com.ralnoro.solutions.cpb.docs.FunctionExamples;
import com.ralnoro.solutions.cpb.docs.FunctionReturnType;
import com.ralnoro.solutions.cpb.expr.function.Function;
import com.ralnoro.solutions.cpb.runtime.EvaluationException;
import com.ralnoro.solutions.cpb.runtime.UIContext;
import com.ralnoro.solutions.cpb.screendefs.DataGrid;
import com.ralnoro.solutions.cpb.screendefs.Screen;

import org.apache.log4j.Logger;

@FunctionDescription("Clears the DataStore of every DataGrid on every screen of the UI definition, so each loads its rows again.")
@FunctionReturnType("Boolean")
@FunctionExamples(@FunctionExample(description = "Reloads all grids after the entity was saved.", code = "  <call function=\"ClearCachedData()\" />\n"))
public class ClearCachedData extends Function {
	private static final Logger LOGGER = Logger.getLogger(ClearCachedData.class);

	@Override
	public Object evaluate(Object... args) throws EvaluationException {
		// A null argument array is accepted as a zero-argument call, unlike ClearGridData, which
		// rejects null.
		if (args != null && args.length != getArgumentCount()) {
			throw new EvaluationException("ClearCachedData takes no parameters");
		}
		UIContext uiContext = getContext();
		// Stays false when no grid on any screen has a store, so the caller then gets
		// Boolean.FALSE.
		boolean cleared = false;
		for (Screen screen : uiContext.getUIDefinition().getScreens()) {
			for (DataGrid grid : screen.getDataGrids()) {
				// Grids without a store are skipped; only the stores are cleared here, and no UI
				// context values change, unlike ClearGridData.
				if (grid.getDataStore() != null) {
					grid.getDataStore().clearData();
					cleared = true;
				}
			}
		}
		if (LOGGER.isInfoEnabled()) {
			LOGGER.info(String.format("Cleared cached grid data (uiContextId=%s): %s", uiContext.getUIContextId(), cleared));
		}
		return Boolean.valueOf(cleared);
	}

	public int getArgumentCount() {
		return 0;
	}
}
