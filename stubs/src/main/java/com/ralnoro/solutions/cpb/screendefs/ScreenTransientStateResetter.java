/* Stand-in for the screen framework: visits the items of a screen and drops what they keep between requests (grid rows built from stored data; rows added and not saved yet stay). */
package com.ralnoro.solutions.cpb.screendefs;

import com.ralnoro.solutions.cpb.web.datagrid.store.AbstractCachingDataStore;

public class ScreenTransientStateResetter {
	public void visit(Object fieldOrGrid) {
		if (fieldOrGrid instanceof DataGrid) {
			DataStore store = ((DataGrid) fieldOrGrid).getDataStore();
			if (store instanceof AbstractCachingDataStore) {
				((AbstractCachingDataStore) store).clearBuiltData();
			} else if (store != null) {
				store.clearData();
			}
		}
	}
}
