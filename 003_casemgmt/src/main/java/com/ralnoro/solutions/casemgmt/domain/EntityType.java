package com.ralnoro.solutions.casemgmt.domain;

import com.ralnoro.solutions.casemgmt.dao.util.DBField;
import com.ralnoro.solutions.casemgmt.i18n.AppProperties;
import com.ralnoro.solutions.casemgmt.service.EntityServiceInterface;
import com.ralnoro.solutions.casemgmt.service.ServiceLocator;

/**
 * The entity types of the application, with the tables and keys that store them. The pointer tag
 * is the name under which a report points to its parent (RR.PARENT_OBJECT_NM) and the prefix of
 * the entity's reference tables; it is the same as the type's name.
 */
public enum EntityType {
	CASE("CASE_LIVE", "CASE_RK", AppObjectTypes.CASE_OBJECT_TYPE_ID),
	INCIDENT("INCIDENT_LIVE", "INCIDENT_RK", AppObjectTypes.INCIDENT_OBJECT_TYPE_ID),
	PARTY("PARTY_LIVE", "PARTY_RK", AppObjectTypes.PARTY_OBJECT_TYPE_ID),
	RR("RR_LIVE", "RR_RK", AppObjectTypes.REPORT_OBJECT_TYPE_ID),
	EFILE("EFILE_LIVE", "EFILE_RK", AppObjectTypes.EFILE_OBJECT_TYPE_ID),
	/**
	 * Has no object type: getEntityTypeID gives -1, getService throws, and getPrimaryKeyField
	 * builds a new definition on each call.
	 */
	FINANCIAL_ITEM("FINANCIAL_ITEM_LIVE", "FINANCIAL_ITEM_RK", null);

	private final String liveTableName;
	private final String keyFieldName;
	private final AppObjectTypes objectType;

	private EntityType(String liveTableName, String keyFieldName, AppObjectTypes objectType) {
		this.liveTableName = liveTableName;
		this.keyFieldName = keyFieldName;
		this.objectType = objectType;
	}

	/**
	 * @return the table holding the current version of each entity, e.g. CASE_LIVE
	 */
	public String getLiveTableName() {
		return liveTableName;
	}

	/**
	 * @return the surrogate key column, e.g. CASE_RK
	 */
	public String getKeyFieldName() {
		return keyFieldName;
	}

	/**
	 * @return the table name used in the entity's field definitions, e.g. "CASE" in "CASE.CASE_ID"
	 */
	public String getDefaultTableName() {
		// Same as the pointer tag and the enum name, so renaming a constant changes the table name
		// in every field definition and the pointer tag written to RR.PARENT_OBJECT_NM.
		return name();
	}

	public String getPointerTag() {
		return name();
	}

	public FieldDefinition getPrimaryKeyField() {
		switch (this) {
		case CASE:
			return DBField.CASE_CASE_RK;
		case INCIDENT:
			return DBField.INCIDENT_INCIDENT_RK;
		case PARTY:
			return DBField.PARTY_PARTY_RK;
		case RR:
			return DBField.RR_RR_RK;
		case EFILE:
			return DBField.EFILE_EFILE_RK;
		default:
			// Reached only by FINANCIAL_ITEM, giving FINANCIAL_ITEM.FINANCIAL_ITEM_RK typed
			// BIGINT.
			return new FieldDefinition(getDefaultTableName(), keyFieldName, FieldType.BIGINT);
		}
	}

	/**
	 * @return the object type id of the entity, or -1 for a type that has none
	 */
	public long getEntityTypeID() {
		return (objectType == null ? -1 : objectType.getObjectTypeID());
	}

	/**
	 * @return the name of the entity type shown to users (text "entityType.&lt;NAME&gt;.txt"), e.g. "Case"
	 */
	public String getDisplayName() {
		return AppProperties.getProperty("entityType." + name() + ".txt");
	}

	/**
	 * @return the service of the entity type
	 */
	public EntityServiceInterface<? extends BaseEntity> getService() {
		switch (this) {
		case CASE:
			return ServiceLocator.getCaseService();
		case INCIDENT:
			return ServiceLocator.getIncidentService();
		case PARTY:
			return ServiceLocator.getPartyService();
		case RR:
			return ServiceLocator.getReportService();
		case EFILE:
			return ServiceLocator.getEFileService();
		default:
			// FINANCIAL_ITEM ends here; BaseEntity.getFieldDefinitionMap skips the call for it.
			throw new UnsupportedOperationException("No entity service for " + this);
		}
	}

	public EntityHandle createHandleForKey(long key) {
		return new EntityHandle(this, key);
	}

	/**
	 * Finds a type by its name, pointer tag or table name, ignoring case.
	 * @return the type, or null when no type has that name
	 */
	public static EntityType find(String name) {
		if (name == null) {
			return null;
		}
		for (EntityType type : values()) {
			// Name, pointer tag and default table name are all name(), so the only other match is
			// the live table name: "case_live" finds CASE.
			if (type.name().equalsIgnoreCase(name) || type.getPointerTag().equalsIgnoreCase(name)
					|| type.getDefaultTableName().equalsIgnoreCase(name)
					|| type.getLiveTableName().equalsIgnoreCase(name)) {
				return type;
			}
		}
		return null;
	}

	/**
	 * @return the type with the given object type id, or null when there is none
	 */
	public static EntityType findByObjectTypeId(long objectTypeId) {
		for (EntityType type : values()) {
			// ECM_REQUEST and the search object types (11 to 16) match no type and give null.
			if (type.objectType != null && type.objectType.getObjectTypeID() == objectTypeId) {
				return type;
			}
		}
		return null;
	}
}
