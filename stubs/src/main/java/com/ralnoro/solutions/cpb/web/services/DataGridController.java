/* Stand-in for the screen framework: the server side of drawn grids; gives the state a grid left in its UI context. */
package com.ralnoro.solutions.cpb.web.services;

import com.ralnoro.solutions.cpb.runtime.UIContext;
import com.ralnoro.solutions.cpb.web.datagrid.DataGridState;

public final class DataGridController {
	private DataGridController() {
	}

	/** The state of the named grid, or null when it was not drawn in this context. */
	public static DataGridState getGridStateFromUIContext(String gridName, UIContext uiContext) {
		return DataGridState.getFromContext(gridName, uiContext);
	}
}
