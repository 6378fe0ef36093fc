/*
 * Supplies the rows for a data grid that lists the cases or incidents linked to the party on the
 * current screen. The constructor captures the screen, the grid, the store ID and the grid's field
 * parameters from the render context. buildData later reads the party key from the UI context and
 * picks the relationship type from the "tableName" parameter. It loads the related entities
 * through the matching entity service and turns each entity into one row map. Each row holds the
 * entity's fields plus the relationship type codes that link that entity to the party.
 */
package com.ralnoro.solutions.casemgmt.cpb.component;

import com.ralnoro.solutions.casemgmt.dao.util.DBField;
import com.ralnoro.solutions.casemgmt.domain.BaseEntity;
import com.ralnoro.solutions.casemgmt.domain.Entity;
import com.ralnoro.solutions.casemgmt.domain.EntityRelationship;
import com.ralnoro.solutions.casemgmt.domain.EntityType;
import com.ralnoro.solutions.casemgmt.service.EntityServiceInterface;
import com.ralnoro.solutions.casemgmt.service.PartyService;
import com.ralnoro.solutions.casemgmt.service.ServiceLocator;
import com.ralnoro.solutions.casemgmt.util.DomainUtil;
import com.ralnoro.solutions.casemgmt.web.util.WebUtil;
import com.ralnoro.solutions.cpb.runtime.EvaluationException;
import com.ralnoro.solutions.cpb.runtime.FieldParameters;
import com.ralnoro.solutions.cpb.runtime.UIContext;
import com.ralnoro.solutions.cpb.screendefs.DataGrid;
import com.ralnoro.solutions.cpb.web.datagrid.store.AbstractCachingDataStore;
import com.ralnoro.solutions.cpb.web.runtime.DataGridRenderContext;
import com.ralnoro.solutions.cpb.web.runtime.component.WebGridComponent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Row source for a party's related-entities grid; the inherited base class calls buildData and
 * receives the list of row maps.
 */
class PartyEntitiesGridDataStore extends AbstractCachingDataStore {

    private DataGrid grid;

    /**
     * Parameters attached to the grid in the render context; buildData reads "tableName" from them
     * to choose between cases and incidents.
     */
    private FieldParameters fieldParameters;

    private static final Logger LOGGER =
        Logger.getLogger(PartyEntitiesGridDataStore.class);


    /**
     * The store's ID comes from WebGridComponent.getImplicitDataStoreID(grid), which ties this
     * store to the grid it was built for.
     */
    public PartyEntitiesGridDataStore(DataGridRenderContext rc)
        throws EvaluationException {
        setScreen(rc.getScreen());
        grid = rc.getDataGrid();
        setID(WebGridComponent.getImplicitDataStoreID(grid));

        fieldParameters = rc.getParameters();
    }

    @Override
    protected Logger getLogger() {
        return LOGGER;
    }
    

    /**
     * Builds one row per related entity, in the order the entity service returns them; the
     * relationships list is also kept so each row can show how its entity is related.
     */
    @Override
    protected List<Map<String, Object>> buildData(UIContext uiContext)
        throws EvaluationException {

        // ------------------------------------------
        // This grid shows the entities related to our Party -- either the
        // related Cases or the related Incidents.  The arg "tableName"
        // indicates which tab this is for, so we only show the relevant items:
        // (1) find the party's relationships of the relevant type
        // ("CASE" or "INCIDENT")
        // (2) load the entities referenced by those relationships
        // ------------------------------------------

        Long partyKey =
            (Long)uiContext.getValue(DBField.PARTY_PARTY_RK.getQualifiedFieldName());
        PartyService ps = ServiceLocator.getPartyService();

        List<EntityRelationship> relationships = null;
        String tableName =
            (String)fieldParameters.getValue("tableName");

        // The match ignores case, so "case" or "Incident" are accepted; any other value ends the
        // build with an EvaluationException.
        if (tableName.equalsIgnoreCase(EntityType.CASE.name())) {
            relationships = ps.getCasePartyRelationships(partyKey);
        } else if (tableName.equalsIgnoreCase(EntityType.INCIDENT.name())) {
            relationships = ps.getIncidentPartyRelationships(partyKey);
        } else {
            throw new EvaluationException("Invalid tableName arg: \"" +
                                          tableName +
                                          "\"; expected CASE or INCIDENT");
        }

        // The entity service is looked up from the same tableName, so the relationship keys are
        // resolved against the matching entity type.
        EntityServiceInterface<? extends BaseEntity> service =
            EntityType.find(tableName).getService();

        // The service's element type is a wildcard, so the list is cast through List<?> to reach
        // List<Entity>.
        @SuppressWarnings("unchecked")
        List<Entity> entities =
            (List<Entity>)(List<?>)service.getEntities(DomainUtil.getEntityRelationshipKeys(relationships),
                                              true);


        List<Map<String, Object>> results =
            new ArrayList<Map<String, Object>>();

        // Null entries in the returned list are skipped and produce no row.
        for (Entity entity : entities) {
           if (entity == null)
              continue;

           // An entity linked to the party by two relationships gets both codes, so one row can
           // carry several relationship types.
           List<String> relationshipCodes =
               getRelationshipsForEntity(entity, relationships);

           results.add(createRowData(entity, uiContext, tableName,
                                     relationshipCodes));
        }

        return results;
    }

    /**
     * Scans every relationship for each entity, comparing entity keys with equals; duplicate codes
     * are kept, and an entity with no match gets an empty list.
     */
    private static final List<String> getRelationshipsForEntity(Entity entity,
                                                                List<EntityRelationship> relationships) {
        List<String> relCodes = new ArrayList<String>();

        for (EntityRelationship relationship : relationships) {
            if (relationship.getEntityKey().equals(entity.getKey()))
              relCodes.add(relationship.getRelationshipTypeCode());
        }

        return relCodes;
    }

    private static Map<String, Object> createRowData(Entity entity,
                                                UIContext uiContext,
                                                String tableName,
                                                List<String> relationshipCodes) {
        Map<String, Object> rowData =
            new HashMap<String, Object>();

        // WebUtil fills the map with the entity's own fields before the relationship codes are
        // added.
        WebUtil.addEntityFields(entity,
                                rowData);
               
        // the relationship info is kept under its own key, apart from the entity fields
        rowData.put("TEMP.PARTY.RELATIONSHIPS",
                    relationshipCodes);


        return rowData;
    }
}
