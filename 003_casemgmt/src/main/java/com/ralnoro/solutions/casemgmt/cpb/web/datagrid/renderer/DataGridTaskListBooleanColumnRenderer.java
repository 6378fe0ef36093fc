package com.ralnoro.solutions.casemgmt.cpb.web.datagrid.renderer;

/**
 * The boolean renderer of task lists: a task is done when its flag is true or "Y" (the flags of the
 * work-list tables); shown as a check box or as text like {@link DataGridBooleanColumnRenderer}.
 */
public class DataGridTaskListBooleanColumnRenderer extends DataGridBooleanColumnRenderer {

	public static final String ID = "sas_taskListBooleanRenderer";

	public DataGridTaskListBooleanColumnRenderer(boolean checkboxes) {
		super(checkboxes);
	}

	@Override
	public String getId() {
		return ID;
	}

	@Override
	protected String getTrueTest() {
		// This JavaScript test must accept the same values as isTrue below, or the grid and the
		// server disagree on a flag; String(data) keeps a null from throwing.
		return super.getTrueTest() + " || String(data).toUpperCase() === 'Y'";
	}

	@Override
	protected boolean isTrue(Object value) {
		// String.valueOf gives "null" for a null value, so a null flag counts as not done.
		return super.isTrue(value) || "Y".equalsIgnoreCase(String.valueOf(value));
	}
}
