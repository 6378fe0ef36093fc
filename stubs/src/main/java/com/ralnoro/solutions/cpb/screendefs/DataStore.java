/* Stand-in for the screen framework: the rows of a data grid, each a map from column name to value. */
package com.ralnoro.solutions.cpb.screendefs;

import com.ralnoro.solutions.cpb.runtime.EvaluationException;
import com.ralnoro.solutions.cpb.runtime.UIContext;

import java.util.List;
import java.util.Map;

public interface DataStore {
	String getID();

	List<Map<String, Object>> getData(UIContext uiContext) throws EvaluationException;

	/** Drops any rows kept, so the next getData loads them again. */
	void clearData();
}
