/*
 * Registers a grid component whose rows are the recorded events of the screen's primary entity,
 * served through a data store built per render. The store's buildData calls getEvents, which finds
 * the entity type named in the context, reads the entity's key from the context and asks the
 * entity event DAO for that entity's events.
 */
package com.ralnoro.solutions.casemgmt.web.history;

import com.ralnoro.solutions.casemgmt.cpb.component.AbstractECMGridComponent;
import com.ralnoro.solutions.casemgmt.cpb.component.EntityGridDataStore;
import com.ralnoro.solutions.casemgmt.dao.EntityEventDao;
import com.ralnoro.solutions.casemgmt.domain.EntityType;
import com.ralnoro.solutions.casemgmt.service.ServiceLocator;
import com.ralnoro.solutions.cpb.runtime.EvaluationException;
import com.ralnoro.solutions.cpb.runtime.UIContext;
import com.ralnoro.solutions.cpb.screendefs.DataStore;
import com.ralnoro.solutions.cpb.web.datagrid.store.AbstractCachingDataStore;
import com.ralnoro.solutions.cpb.web.runtime.DataGridRenderContext;
import com.ralnoro.solutions.cpb.web.runtime.component.WebGridComponent;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * The EntityEventGrid component: the history of the screen's entity (the primary entity named in the
 * context), its recorded events newest first: ECM_EVENT.EVENT_TYPE_CD, .EVENT_DESC, .CREATE_USER_ID
 * and .CREATE_DTTM.
 */
public class EntityEventGridComponent extends AbstractECMGridComponent {

	public static final String COMPONENT_NAME = "EntityEventGrid";

	private static final Logger LOGGER = Logger.getLogger(EntityEventGridComponent.class);

	public EntityEventGridComponent() {
		super(COMPONENT_NAME, "sas-ecm/components/EntityEventGrid");
	}

	/** The events of the primary entity of the context, or none when it is not saved yet. */
	static List<Map<String, Object>> getEvents(UIContext uiContext) {
		// Any step that finds nothing (no type name, an unknown type, no key) leads to an empty
		// list without calling the DAO.
		Object type = uiContext.getValue("PRIMARY_ENTITY_NAME");
		EntityType entityType = type == null ? null : EntityType.find(type.toString());
		Long key = entityType == null ? null : EntityGridDataStore.getKey(uiContext, entityType.getPrimaryKeyField());
		return key == null ? new ArrayList<Map<String, Object>>()
				: ((EntityEventDao) ServiceLocator.getService("entityEventDao")).getEntityEvents(entityType, key);
	}

	@Override
	protected DataStore createDataStore(DataGridRenderContext rc) {
		// The anonymous subclass supplies only the logger and the row source; the rest of the
		// store's behaviour comes from AbstractCachingDataStore.
		AbstractCachingDataStore store = new AbstractCachingDataStore() {
			@Override
			protected Logger getLogger() {
				return LOGGER;
			}

			@Override
			protected List<Map<String, Object>> buildData(UIContext uiContext) throws EvaluationException {
				return getEvents(uiContext);
			}
		};
		// The store is tied to the screen being drawn and given the id WebGridComponent derives
		// for the grid's implicit data store.
		store.setScreen(rc.getScreen());
		store.setID(WebGridComponent.getImplicitDataStoreID(rc.getDataGrid()));
		return store;
	}
}
