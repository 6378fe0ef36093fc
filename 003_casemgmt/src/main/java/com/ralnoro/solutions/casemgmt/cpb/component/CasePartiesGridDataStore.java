/*
 * Builds the rows of a parties grid for a case or an incident. It finds the parent's key in the UI
 * context, fetches the parent's party relationships, and loads all the related parties in one
 * call. It then emits one row per relationship, in relationship order. The caching base class
 * calls buildData and keeps its result.
 */
package com.ralnoro.solutions.casemgmt.cpb.component;

import com.ralnoro.solutions.casemgmt.domain.EntityRelationship;
import com.ralnoro.solutions.casemgmt.domain.EntityType;
import com.ralnoro.solutions.casemgmt.domain.Party;
import com.ralnoro.solutions.casemgmt.service.ServiceLocator;
import com.ralnoro.solutions.casemgmt.util.DomainUtil;
import com.ralnoro.solutions.cpb.runtime.EvaluationException;
import com.ralnoro.solutions.cpb.runtime.UIContext;
import com.ralnoro.solutions.cpb.web.datagrid.store.AbstractCachingDataStore;
import com.ralnoro.solutions.cpb.web.runtime.DataGridRenderContext;
import com.ralnoro.solutions.cpb.web.runtime.component.WebGridComponent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * The parties of the screen's case (or incident): one row per relationship, holding the party's fields
 * and the relationship's code ("TEMP.PARTY.RELATIONSHIP") and description
 * ("TEMP.PARTY.RELATIONSHIP.DESCRIPTION").
 */
public class CasePartiesGridDataStore extends AbstractCachingDataStore {

	private static final Logger LOGGER = Logger.getLogger(CasePartiesGridDataStore.class);

	/** The entity whose parties these are: CASE or INCIDENT. */
	private final EntityType parentType;

	/**
	 * The ID is the grid's implicit store ID, so this store stands in as the grid's own store.
	 */
	public CasePartiesGridDataStore(DataGridRenderContext rc, EntityType parentType) {
		setScreen(rc.getScreen());
		setID(WebGridComponent.getImplicitDataStoreID(rc.getDataGrid()));
		this.parentType = parentType;
	}

	@Override
	protected Logger getLogger() {
		return LOGGER;
	}

	@Override
	protected List<Map<String, Object>> buildData(UIContext uiContext) throws EvaluationException {
		List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
		// If there is no key, for example on a parent that has not been saved, the grid is empty
		// and no service is called.
		Long key = EntityGridDataStore.getKey(uiContext, parentType.getPrimaryKeyField());
		if (key == null) {
			return rows;
		}
		List<EntityRelationship> relationships;
		if (parentType == EntityType.CASE) {
			relationships = ServiceLocator.getCaseService().getCasePartyRelationships(key);
		} else if (parentType == EntityType.INCIDENT) {
			relationships = ServiceLocator.getIncidentService().getIncidentPartyRelationships(key);
		} else {
			// Any other parent type, such as PARTY, is rejected rather than shown as an empty
			// grid.
			throw new EvaluationException("Parties of " + parentType + " are not kept; expected CASE or INCIDENT");
		}
		// Parties are indexed by key so each relationship finds its party. A party with two
		// relationships therefore yields two rows, one per relationship.
		Map<Long, Party> parties = new HashMap<Long, Party>();
		for (Party party : ServiceLocator.getPartyService().getEntities(DomainUtil.getEntityRelationshipKeys(relationships), true)) {
			parties.put(party.getKey(), party);
		}
		for (EntityRelationship relationship : relationships) {
			Party party = parties.get(relationship.getEntityKey());
			// A relationship whose party the service did not return is skipped and gets no row.
			if (party != null) {
				rows.add(createRowData(party, relationship.getRelationshipTypeCode(), relationship.getRelationshipDescription()));
			}
		}
		return rows;
	}

	/** A row of the party with one of its relationships. */
	public Map<String, Object> createRowData(Party party, String relCode, String relDesc) {
		// The two relationship values are put into a new map, so they are added to the row and not
		// to the party's field map.
		Map<String, Object> rowData = new HashMap<String, Object>(party.getAllFields());
		rowData.put("TEMP.PARTY.RELATIONSHIP", relCode);
		rowData.put("TEMP.PARTY.RELATIONSHIP.DESCRIPTION", relDesc);
		return rowData;
	}
}
