/* Stand-in for the screen framework: draws the cells of a grid column through a JavaScript function. */
package com.ralnoro.solutions.cpb.screendefs;

import com.ralnoro.solutions.cpb.runtime.UIContext;

public interface DataGridColumnRenderer {
	String getId();

	/** The name of the JavaScript function, called as fn(rowData, data, node, options). */
	String getFunctionName(UIContext uiContext);

	/** The source of that JavaScript function. */
	String getJavaScriptFunction(UIContext uiContext);
}
