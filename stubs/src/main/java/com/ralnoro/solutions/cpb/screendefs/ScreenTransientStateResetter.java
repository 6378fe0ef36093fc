/* Stand-in for the screen framework: visits the items of a screen and drops what they keep between requests (grid rows). */
package com.ralnoro.solutions.cpb.screendefs;

public class ScreenTransientStateResetter {
	public void visit(Object fieldOrGrid) {
		if (fieldOrGrid instanceof DataGrid) {
			DataStore store = ((DataGrid) fieldOrGrid).getDataStore();
			if (store != null) {
				store.clearData();
			}
		}
	}
}
