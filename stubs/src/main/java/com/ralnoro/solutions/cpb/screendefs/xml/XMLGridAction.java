/* Stand-in for the screen framework: a grid action written in the UI definition (<action id label onclick/>). */
package com.ralnoro.solutions.cpb.screendefs.xml;

import com.ralnoro.solutions.cpb.runtime.UIContext;
import com.ralnoro.solutions.cpb.screendefs.GridAction;

public class XMLGridAction implements GridAction {
	private final String id;
	private final String label;
	private final String onClick;

	public XMLGridAction(String id, String label, String onClick) {
		this.id = id;
		this.label = label;
		this.onClick = onClick;
	}

	public String getID() {
		return id;
	}

	public String getLabel(UIContext uiContext) {
		return label;
	}

	public String getOnClick(UIContext uiContext) {
		return onClick;
	}
}
