/* Stand-in for the screen framework: a button of a data grid. */
package com.ralnoro.solutions.cpb.screendefs;

import com.ralnoro.solutions.cpb.runtime.UIContext;

public interface GridAction {
	String getID();

	String getLabel(UIContext uiContext);

	/** The JavaScript run when the button is pressed. */
	String getOnClick(UIContext uiContext);
}
