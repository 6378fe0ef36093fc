/* Stand-in for the screen framework: a data store that gives its rows afresh on each call. */
package com.ralnoro.solutions.cpb.web.datagrid.store;

import com.ralnoro.solutions.cpb.runtime.EvaluationException;
import com.ralnoro.solutions.cpb.runtime.UIContext;
import com.ralnoro.solutions.cpb.screendefs.DataStore;
import com.ralnoro.solutions.cpb.screendefs.Screen;

import java.util.List;
import java.util.Map;

public abstract class AbstractNonCachingDataStore implements DataStore {
	private String id;
	private Screen screen;

	public abstract List<Map<String, Object>> getData(UIContext uiContext) throws EvaluationException;

	public String getID() {
		return id;
	}

	public void setID(String id) {
		this.id = id;
	}

	public Screen getScreen() {
		return screen;
	}

	public void setScreen(Screen screen) {
		this.screen = screen;
	}

	/** Nothing is kept, so there is nothing to drop. */
	public void clearData() {
	}
}
