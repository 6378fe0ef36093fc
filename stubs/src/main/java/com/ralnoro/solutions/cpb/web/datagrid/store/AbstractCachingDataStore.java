/* Stand-in for the screen framework: a data store that builds its rows once and keeps them until cleared. */
package com.ralnoro.solutions.cpb.web.datagrid.store;

import com.ralnoro.solutions.cpb.runtime.EvaluationException;
import com.ralnoro.solutions.cpb.runtime.UIContext;
import com.ralnoro.solutions.cpb.screendefs.DataStore;
import com.ralnoro.solutions.cpb.screendefs.Screen;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public abstract class AbstractCachingDataStore implements DataStore {
	/** Visits the kept rows in order; returning true stops the visit. */
	public interface RecordIterator {
		boolean visitRow(Map<String, Object> rowData);
	}

	private String id;
	private Screen screen;
	private List<Map<String, Object>> data;
	/** The rows added since the store was made or cleared, which are not stored anywhere else yet. */
	private List<Map<String, Object>> added = new ArrayList<Map<String, Object>>();

	protected abstract Logger getLogger();

	protected abstract List<Map<String, Object>> buildData(UIContext uiContext) throws EvaluationException;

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

	/** The kept rows themselves (not copies); built on first use. */
	public synchronized List<Map<String, Object>> getData(UIContext uiContext) throws EvaluationException {
		if (data == null) {
			List<Map<String, Object>> built = buildData(uiContext);
			data = built == null ? new ArrayList<Map<String, Object>>() : new ArrayList<Map<String, Object>>(built);
			data.addAll(added);
			if (getLogger().isDebugEnabled()) {
				getLogger().debug("Built " + data.size() + " rows for store " + id);
			}
		}
		return data;
	}

	public synchronized void clearData() {
		data = null;
		added.clear();
	}

	/** Drops the built rows only, so the next getData builds them again, followed by the added ones. */
	public synchronized void clearBuiltData() {
		data = null;
	}

	/** Visits the kept rows, which the visitor may change in place. */
	public synchronized void iterateRecords(UIContext uiContext, RecordIterator iterator) throws EvaluationException {
		for (Map<String, Object> row : getData(uiContext)) {
			if (iterator.visitRow(row)) {
				break;
			}
		}
	}

	/** Appends rows to those kept (to none when nothing was built yet). */
	public synchronized void addRecords(List<Map<String, Object>> records) {
		if (data == null) {
			data = new ArrayList<Map<String, Object>>();
		}
		data.addAll(records);
		added.addAll(records);
	}
}
