/* Stand-in for the screen framework: the state of a drawn grid, kept in its UI context by grid name. */
package com.ralnoro.solutions.cpb.web.datagrid;

import com.ralnoro.solutions.cpb.runtime.UIContext;
import com.ralnoro.solutions.cpb.screendefs.DataGrid;

public class DataGridState {
	private static final String CONTEXT_KEY_PREFIX = "cpb_DATA_GRID_STATE.";

	private final DataGrid grid;
	private final GridSortInfo sortInfo;

	public DataGridState(DataGrid grid, GridSortInfo sortInfo) {
		this.grid = grid;
		this.sortInfo = sortInfo;
	}

	public static void putInContext(DataGridState state, UIContext uiContext) {
		uiContext.setValue(CONTEXT_KEY_PREFIX + state.getGrid().getName(), state);
	}

	public static DataGridState getFromContext(String gridName, UIContext uiContext) {
		return (DataGridState) uiContext.getValue(CONTEXT_KEY_PREFIX + gridName);
	}

	public DataGrid getGrid() {
		return grid;
	}

	public GridSortInfo getSortInfo() {
		return sortInfo;
	}
}
