package com.ralnoro.solutions.casemgmt.cpb.component;

import com.ralnoro.solutions.casemgmt.domain.Incident;
import com.ralnoro.solutions.cpb.runtime.UIContext;
import com.ralnoro.solutions.cpb.screendefs.Screen;
import com.ralnoro.solutions.cpb.web.datagrid.store.AbstractCachingDataStore;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * The rows of the incidents grid of a case page, one per incident (its fields by qualified name),
 * kept in the case's UI context.
 */
public class CaseIncidentsGridDataStore extends AbstractCachingDataStore {
	private static final Logger LOGGER = Logger.getLogger(CaseIncidentsGridDataStore.class);

	/** The UI context value holding the store. */
	public static final String CONTEXT_KEY = CaseIncidentsGridDataStore.class.getName();

	/**
	 * @param create whether a store is made when the context has none
	 * @return the store of the context, or null
	 */
	public static CaseIncidentsGridDataStore getOrCreate(UIContext uiContext, Screen screen, boolean create) {
		CaseIncidentsGridDataStore store = (CaseIncidentsGridDataStore) uiContext.getValue(CONTEXT_KEY);
		if (store == null && create) {
			store = new CaseIncidentsGridDataStore();
			store.setID(CONTEXT_KEY);
			store.setScreen(screen);
			uiContext.setValue(CONTEXT_KEY, store);
		}
		return store;
	}

	public void addRecordsForIncidents(List<Incident> incidents, UIContext uiContext) {
		List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
		for (Incident incident : incidents) {
			rows.add(incident.getAllFields());
		}
		addRecords(rows);
	}

	@Override
	protected Logger getLogger() {
		return LOGGER;
	}

	@Override
	protected List<Map<String, Object>> buildData(UIContext uiContext) {
		return new ArrayList<Map<String, Object>>();
	}
}
