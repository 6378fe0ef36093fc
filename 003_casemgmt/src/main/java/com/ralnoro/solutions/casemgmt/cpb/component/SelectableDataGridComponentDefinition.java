package com.ralnoro.solutions.casemgmt.cpb.component;

import com.ralnoro.solutions.cpb.runtime.component.ComponentDefinition;

/**
 * The definition of the SelectableDataGrid: it needs no parameter (its rows come from the grid's own data store).
 */
public class SelectableDataGridComponentDefinition extends ComponentDefinition {

	public SelectableDataGridComponentDefinition() {
		// Only the component name is given, since the SelectableDataGrid takes no parameters.
		super(SelectableDataGridComponent.COMPONENT_NAME);
	}
}
