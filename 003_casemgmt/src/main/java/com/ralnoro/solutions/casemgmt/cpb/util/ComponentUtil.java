package com.ralnoro.solutions.casemgmt.cpb.util;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.swing.ComboBoxModel;
import javax.swing.DefaultComboBoxModel;

/**
 * Helpers of the application's screen components.
 */
public final class ComponentUtil {
	/** The parameter (and session attribute) naming the tabs selected on the page. */
	public static final String ACTIVE_TABS = "activeTabs";

	/**
	 * This class has only static helpers and no instances.
	 */
	private ComponentUtil() {
	}

	/** Keeps the tab selections posted with the page in the session, so a reload shows the same tabs. */
	public static void setActiveTabsInSession(HttpServletRequest request) {
		String activeTabs = request.getParameter(ACTIVE_TABS);
		// A request without the parameter leaves the stored selection unchanged, and in that case
		// no session is created.
		if (activeTabs != null) {
			request.getSession().setAttribute(ACTIVE_TABS, activeTabs);
		}
	}

	/** @return the model of a combo box offering the values: each a { code, label } pair, in their order */
	public static ComboBoxModel createComboBoxModel(Map<String, String> values) {
		DefaultComboBoxModel model = new DefaultComboBoxModel();
		// Entries follow the map's iteration order, so pass a map that keeps the order wanted. An
		// empty map gives an empty model.
		for (Map.Entry<String, String> value : values.entrySet()) {
			model.addElement(new String[] { value.getKey(), value.getValue() });
		}
		return model;
	}
}
