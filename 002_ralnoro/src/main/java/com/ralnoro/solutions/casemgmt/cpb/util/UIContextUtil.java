package com.ralnoro.solutions.casemgmt.cpb.util;

import com.ralnoro.solutions.casemgmt.cpb.runtime.ECMRegistry;
import com.ralnoro.solutions.casemgmt.domain.BaseEntity;
import com.ralnoro.solutions.casemgmt.domain.EntityType;
import com.ralnoro.solutions.casemgmt.domain.FieldDefinition;
import com.ralnoro.solutions.cpb.runtime.UIContext;
import com.ralnoro.solutions.cpb.screendefs.Screen;
import com.ralnoro.solutions.cpb.screendefs.ScreenTransientStateResetter;
import com.ralnoro.solutions.cpb.screendefs.UIDefinition;
import com.ralnoro.solutions.cpb.web.runtime.WebCPBRuntimeService;
import com.ralnoro.solutions.cpb.web.runtime.WebUIContext;
import com.ralnoro.solutions.cpb.web.services.WebCPBServiceLocator;
import com.ralnoro.solutions.cpb.web.util.ScreenActionUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;

public class UIContextUtil {

    static Logger log = Logger.getLogger(UIContextUtil.class);
    protected static WebCPBRuntimeService cpbRuntimeService = WebCPBServiceLocator.getCPBRuntimeService();

    
    private UIContextUtil() { }
    
    /**
     * this populates fields into a UIContext based on what is currently in the 
     * entity. This include putting the entity itself into uicontext.
     * @param uiContext
     * @param entity
     */
    public static void populateUIContext(UIContext uiContext, BaseEntity entity) {
        // Keys are written under "<entityName>." for the entity, its field map and saved flag,
        // while field values use each definition's own qualified name.
        Map<FieldDefinition,FieldDefinition> entityFieldMap = entity.getFieldDefinitionMap();
        String fieldPrefix = entity.getEntityName() + '.';
        uiContext.setValue(fieldPrefix + DefaultEntityField.ENTITY, entity);
        uiContext.setValue(fieldPrefix + DefaultEntityField.ENTITY_FIELD_DEFINITION_MAP, entityFieldMap);
        uiContext.setValue(fieldPrefix + DefaultEntityField.SAVED, entity.isSaved());
        // Only the map values are used; keys and values are expected to describe the same fields.
        for (Map.Entry<FieldDefinition,FieldDefinition> entry : entityFieldMap.entrySet()) {
            FieldDefinition fieldDefinition = entry.getValue();
            Object value = entity.getField(fieldDefinition);
            uiContext.setValue(fieldDefinition.getQualifiedFieldName(), value);
        }
    }

    /**
     * add entity fields to uicontext, qualified with the objectTypeName. The objectTypeName
     * can be null, but then the fields contained in the entity are not going to be copied.
     * @param objectTypeName the the qualifier name on the UIContext
     * @param uiContext context to add the entity fields to
     * @param entity entity whose fields are added
     */
    public static void addReadOnlyEntityToUIContext(String objectTypeName,
            UIContext uiContext, BaseEntity entity) {
        
        if ( objectTypeName == null || entity == null) {
            return;
        }
        addEntityToUIContext(objectTypeName, uiContext, entity);
    }
    
    /**
     * add entity to uicontext, the fields name are qualified with the objecttypeName.
     * The method is safe to be called with null objecttypeName
     * @param objectTypeName uicontext root name if any
     * @param uiContext context to add entity to
     * @param entity entity to be added to uicontext
     */
    public static void addEntityToUIContext(String objectTypeName,
            UIContext uiContext, BaseEntity entity) {
        
        // A null uiContext or entity makes this a no-op; a null objectTypeName leaves the keys as
        // the bare qualified field names.
        if ( uiContext == null || entity == null ) return;
        Map<FieldDefinition,FieldDefinition> entityFieldMap = entity.getFieldDefinitionMap();
        
        String fieldPrefix = objectTypeName == null ? null : objectTypeName + '.';
        
        for (Map.Entry<FieldDefinition,FieldDefinition> entry : entityFieldMap.entrySet()) {
            FieldDefinition fieldDefinition = entry.getValue();
            Object value = entity.getField(fieldDefinition);
            String key = fieldDefinition.getQualifiedFieldName();
            
            // With objectTypeName "CASE" and a field whose qualified name is "X.Y", the key
            // becomes "CASE.X.Y".
            if ( fieldPrefix != null ) key = fieldPrefix + key;
            
            uiContext.setValue(key, value);
        }
    }

    /**
     * method to copy values from srcUIContext to destUIContext, we
     * add prefix to each key of source UIContext key/value pairs, if any of the value
     * is List data, we copy List.
     * @param objectTypeName
     * @param srcUIContext
     * @param destUIContext
     * 
     */
    public static void addReadOnlyValuesToUIContext(String objectTypeName,
            UIContext srcUIContext, UIContext destUIContext) {
        
        // A null objectTypeName or source returns without copying; destUIContext is not checked
        // and must be non-null.
        if ( objectTypeName == null || srcUIContext == null ) return;
            
        String fieldPrefix = objectTypeName + '.';
        for (Map.Entry<String, Object> entry : srcUIContext.getEntrySet()) {
            Object value = entry.getValue();
            
            // Lists are shallow-copied into a new ArrayList so that adding or removing elements in
            // the destination does not change the source list; the elements themselves are shared.
            if ( value instanceof List ) {
                @SuppressWarnings("unchecked")
                List<Object> list = (List<Object>) value;
                List<Object> listCopy = new ArrayList<Object>(list.size());
                for( Object listValue : list ) listCopy.add(listValue);
                value = listCopy;
            }
            destUIContext.setValue(fieldPrefix + entry.getKey(), value);
        }
    }


    /**
     * populate name of primary entity to UIContext
     * @param uiContext
     * @param primaryEntityTable
     */
    public static void populatePrimaryEntityName(UIContext uiContext, EntityType primaryEntityTable) {
        uiContext.setValue(DefaultEntityField.PRIMARY_ENTITY_NAME.name(), primaryEntityTable.name());
    }
    
    /**
     * populate the fields to the specified entity from uicontext
     * @param uiContext
     * @param entity
     * @param entityFields
     */
    public static void populateEntity(UIContext uiContext, BaseEntity entity, Collection<FieldDefinition> entityFields) {
        Map<FieldDefinition, Object> fieldMap = getFields(uiContext, entityFields);
        for (Map.Entry<FieldDefinition, Object> entry : fieldMap.entrySet()) {
            entity.setField(entry.getKey(), entry.getValue());
        }
    }
    
    /**
     * get the primary entity from UIcontext
     * @param uiContext
     * @return
     */
    public static BaseEntity getPrimaryEntityFromUIContext(UIContext uiContext) {
        // The primary entity name is stored by populatePrimaryEntityName; if it is absent the
        // lookup key is built from null and the result may be null.
        String primaryEntityTable = (String) uiContext.getValue(DefaultEntityField.PRIMARY_ENTITY_NAME.getKey(null)); 
        return (BaseEntity) uiContext.getValue(DefaultEntityField.ENTITY.getKey(primaryEntityTable));
    }

    public static final EntityType getPrimaryEntityTypeFromUIContext(UIContext uiContext) {
        // Throws NullPointerException when no primary entity is found in the context.
        return getPrimaryEntityFromUIContext(uiContext).getEntityType();
    }

    /**
     * For given entityFields, return a map of keys and values. NOTE: UIContext must have been
     * already populated with the same keys (see populateUIContext(UIContext,BaseEntity))
     * @param uiContext
     * @param entityFields
     * @return
     */
    private static Map<FieldDefinition,Object> getFields(UIContext uiContext, Collection<FieldDefinition> entityFields) {
        // Every requested field gets an entry, so a key missing from the context maps to null and
        // populateEntity will set that field to null.
        Map<FieldDefinition,Object> fieldMap = new HashMap<FieldDefinition,Object>();
        for (FieldDefinition def : entityFields) {
            String fieldName = def.getQualifiedFieldName();
            Object value = uiContext.getValue(fieldName);
            fieldMap.put(def, value);
        }
        return fieldMap;
    }
    
    public static BaseEntity getEntity(UIContext uiContext, EntityType entityType) {
        // A null entityType reads the unqualified entity key instead of "<type>.<entity>".
        String fieldName = (entityType == null ? DefaultEntityField.ENTITY.toString() : (entityType.name() + '.' + DefaultEntityField.ENTITY));
        return (BaseEntity) uiContext.getValue(fieldName);
    }
    
    /**
     * Get a UIContext from the request, otherwise creates a new one
     * @param uiDefTypeName
     * @param request
     * @return The UIContext, if found in request or else create a new one from UIDefinitionTypeName
     * @throws RuntimeException wrapping any failure of the runtime service
     */
    public static WebUIContext getOrCreateUIContext(String uiDefTypeName, HttpServletRequest request)
        throws RuntimeException 
    {
        // Despite the method name, lookup or creation is left entirely to the runtime service;
        // every checked failure is wrapped unchecked.
        try {
            return getCPBRuntimeService().createUIContext(uiDefTypeName, request);
        }
        catch( Exception e ) {
        	throw new RuntimeException( e );
        }
    }
    
    public static WebCPBRuntimeService getCPBRuntimeService() {
        return cpbRuntimeService;
    }
    
    public static void resetUIDefinitionTypes() {
        log.info("Unregistering Components");
        // Unregistering must come first so that re-registration starts from an empty registry.
        ECMRegistry.unregisterComponentsAndUIDefinitionTypes();

        log.info("Re-registering Components");
        ECMRegistry.registerComponentsAndUIDefinitionTypes();
    } 

    /**
     * for screen specified by screenId, go through all of the components in that screen for
     * all of the field definitions in UIDefinition and reset its transient state
     * @param uiContext
     * @param screenId
     * @throws Exception
     */
    public static void resetTransientScreenState(UIContext uiContext, String screenId)
            throws Exception
    {
        UIDefinition uiDef = uiContext.getUIDefinition();
        Screen screen = uiDef.getScreenByID(screenId);

        // Throws if the screen id is unknown to the definition, depending on how visit handles a
        // null screen.
        ScreenActionUtil.visit(screen, new ScreenTransientStateResetter());
    }
    
}
