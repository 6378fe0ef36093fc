package com.ralnoro.solutions.casemgmt.cpb.component;

import com.ralnoro.solutions.casemgmt.domain.BaseEntity;
import com.ralnoro.solutions.casemgmt.domain.FieldDefinition;
import com.ralnoro.solutions.cpb.runtime.EvaluationException;
import com.ralnoro.solutions.cpb.runtime.UIContext;
import com.ralnoro.solutions.cpb.screendefs.DataGrid;
import com.ralnoro.solutions.cpb.screendefs.Screen;
import com.ralnoro.solutions.cpb.web.datagrid.store.AbstractCachingDataStore;
import com.ralnoro.solutions.cpb.web.runtime.component.WebGridComponent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * The implicit store of a grid of entities: one row per entity, holding its fields under their
 * qualified names (e.g. "RR.RR_ID").
 */
public abstract class EntityGridDataStore extends AbstractCachingDataStore {

	private static final Logger LOGGER = Logger.getLogger(EntityGridDataStore.class);

	/**
	 * The store is registered under the ID the grid component gives to the grid's implicit store,
	 * so the grid finds its rows here.
	 */
	protected EntityGridDataStore(DataGrid grid, Screen screen) {
		setScreen(screen);
		setID(WebGridComponent.getImplicitDataStoreID(grid));
	}

	/** The entities of the grid, read when the rows are first asked for. */
	protected abstract List<? extends BaseEntity> getEntities(UIContext uiContext) throws EvaluationException;

	@Override
	protected Logger getLogger() {
		return LOGGER;
	}

	/**
	 * Each row is copied into a new map, so a change to a row never reaches the map that
	 * getAllFields returned. With no entities the grid gets an empty list.
	 */
	@Override
	protected List<Map<String, Object>> buildData(UIContext uiContext) throws EvaluationException {
		List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
		for (BaseEntity entity : getEntities(uiContext)) {
			rows.add(new HashMap<String, Object>(entity.getAllFields()));
		}
		return rows;
	}

	/** The key held in the context under the field (e.g. "CASE.CASE_RK"), or null for an entity not saved yet. */
	public static Long getKey(UIContext uiContext, FieldDefinition keyField) {
		// Number keys are cut to whole numbers and text keys are trimmed. For example 7.9 gives 7,
		// " 42 " gives 42, and null, "" or "   " give null. Non-blank text that is not a whole
		// number throws NumberFormatException.
		Object key = uiContext.getValue(keyField.getQualifiedFieldName());
		return key instanceof Number ? Long.valueOf(((Number) key).longValue())
				: key == null || key.toString().trim().length() == 0 ? null : Long.valueOf(key.toString().trim());
	}
}
