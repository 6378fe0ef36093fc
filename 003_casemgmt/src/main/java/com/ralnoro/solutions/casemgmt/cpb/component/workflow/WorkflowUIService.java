package com.ralnoro.solutions.casemgmt.cpb.component.workflow;

import com.ralnoro.solutions.cpb.runtime.UIContext;

import java.util.HashMap;
import java.util.Map;

/**
 * The workflow state of a screen (the service behind /dwr/interface/WorkflowUIService.js): for each
 * activity of the workflow grid, the status (transition) chosen for it, kept in the UI context until
 * the entity is saved.
 */
public class WorkflowUIService {

	/** The context value holding the map from activity (task) id to {status label, time of the choice}. */
	public static final String PROCESS_STATUS_MAP_KEY = "TEMP.WORKFLOW_PROCESS_STATUS_MAP";

	/**
	 * Records the status of the activity; a time of 0 marks the status the activity had when the grid
	 * was drawn.
	 */
	@SuppressWarnings("unchecked")
	public static void updateProcessStatusMap(UIContext uiContext, String taskId, String statusLabel, long time) {
		// Among callers of this method, locking on the context makes creating the map and putting
		// into it one step. Otherwise two calls for one screen could each create a map, and one
		// entry would be lost.
		synchronized (uiContext) {
			Map<String, Object[]> statuses = (Map<String, Object[]>) uiContext.getValue(PROCESS_STATUS_MAP_KEY);
			if (statuses == null) {
				statuses = new HashMap<String, Object[]>();
				uiContext.setValue(PROCESS_STATUS_MAP_KEY, statuses);
			}
			// A later call for the same task replaces its earlier status and time.
			statuses.put(taskId, new Object[] { statusLabel, Long.valueOf(time) });
		}
	}
}
