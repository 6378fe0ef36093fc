/* Stand-in for the screen framework: a UI context of a web application, bound to the current request under "REQUEST". */
package com.ralnoro.solutions.cpb.web.runtime;

import com.ralnoro.solutions.cpb.runtime.EvaluationException;
import com.ralnoro.solutions.cpb.runtime.RuntimeEvent;
import com.ralnoro.solutions.cpb.runtime.UIContext;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionMessages;

public interface WebUIContext extends UIContext {
	/** Binds the context to the request; the request is then the value "REQUEST". */
	void setRequest(HttpServletRequest request);

	/**
	 * Makes screenId the current screen, gives grids without a store their component's implicit store and
	 * runs the screen's initialisers (with setDefaults, also its default values). Failures go to errors.
	 */
	void initialize(String screenId, boolean setDefaults, ActionMessages errors);

	void setDefaultValues(String screenId) throws EvaluationException;

	/** Sets, from the request's parameters, each posted field of the UI definition (TABLE.FIELD names); blank gives null. */
	void setValuesFromRequest(HttpServletRequest request);

	/** Passes the event to the screen component of each field of the current screen. */
	void fireEvent(RuntimeEvent event) throws EvaluationException;

	void setScreenInPrintMode(boolean printMode);
}
