package com.ralnoro.solutions.casemgmt.cpb.component;

/**
 * The ToDoListGrid component: the user's to-do items, the rows of the grid's own data store, each
 * with a check box to mark it (its done flag is best shown with the sas_taskListBooleanRenderer).
 */
public class ToDoListGridComponent extends SelectableDataGridComponent {

	public static final String COMPONENT_NAME = "ToDoListGrid";

	public ToDoListGridComponent() {
		// Passing its own name gives this grid its own resource path. Rendering is the same as for
		// SelectableDataGrid.
		super(COMPONENT_NAME);
	}
}
