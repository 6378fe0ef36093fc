package com.ralnoro.solutions.casemgmt.domain;

import com.ralnoro.solutions.casemgmt.service.EntityServiceInterface;
import com.ralnoro.solutions.casemgmt.util.SecurityUtil;

import java.io.Serializable;
import java.sql.Timestamp;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The common model of the entities: a map of field values keyed by field definition
 * ("TABLE.FIELD", e.g. "CASE.CASE_ID"), the lock user, and the key and id fields of the entity
 * type. The typed accessors of the subclasses read and write the same map.
 */
public abstract class BaseEntity implements Entity, Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Keys compare ignoring case, so "case.case_id" and "CASE.CASE_ID" name the same value.
	 */
	private final Map<FieldDefinition, Object> fieldMap = new LinkedHashMap<FieldDefinition, Object>();
	/**
	 * Maps each field to the latest definition given with a type. The key stays the first one put,
	 * and only the value is replaced.
	 */
	private final Map<FieldDefinition, FieldDefinition> fieldDefinitionMap = new LinkedHashMap<FieldDefinition, FieldDefinition>();

	public abstract EntityType getEntityType();

	/**
	 * @return the table name of the entity's fields, e.g. "CASE"
	 */
	public String getEntityName() {
		return getEntityType().getDefaultTableName();
	}

	public String getPointerTag() {
		return getEntityType().getPointerTag();
	}

	public Long getKey() {
		return toLong(getField(getEntityType().getPrimaryKeyField()));
	}

	public String getId() {
		// Built as "<TABLE>.<TABLE>_ID", e.g. "CASE.CASE_ID".
		return (String) getField(getEntityName() + "." + getEntityName() + "_ID");
	}

	public EntityHandle getHandle() {
		Long key = getKey();
		// Null until the primary key field holds a value, so an unkeyed entity has no handle.
		return (key == null ? null : new EntityHandle(getEntityType(), key));
	}

	/**
	 * @return true once the entity was stored, i.e. has its row's version (a new entity has its key
	 *         before that)
	 */
	public boolean isSaved() {
		return getOwnField("VERSION_NO") != null;
	}

	public String getLockUserId() {
		return (String) getField(getEntityName() + ".LOCK_USER_ID");
	}

	public void setLockUserId(String lockUserId) {
		setField(new FieldDefinition(getEntityName(), "LOCK_USER_ID", FieldType.VARCHAR), lockUserId);
	}

	public boolean isLocked() {
		return getLockUserId() != null;
	}

	/**
	 * @return false while another user holds the lock on the entity
	 */
	public boolean isEditable() {
		// True when unlocked or locked by the current user. If the current user id is null, a
		// locked entity is not editable.
		return !isLocked() || getLockUserId().equals(SecurityUtil.getCurrentUserId());
	}

	public void setCreateTimestamp(Timestamp createTimestamp) {
		setField(new FieldDefinition(getEntityName(), "CREATE_DTTM", FieldType.TIMESTAMP), createTimestamp);
	}

	public Timestamp getCreateTimestamp() {
		return (Timestamp) getField(getEntityName() + ".CREATE_DTTM");
	}

	public void setTypeCode(String typeCode) {
		setField(new FieldDefinition(getEntityName(), getEntityName() + "_TYPE_CD", FieldType.VARCHAR), typeCode);
	}

	public void setCategoryCode(String categoryCode) {
		setField(new FieldDefinition(getEntityName(), getEntityName() + "_CATEGORY_CD", FieldType.VARCHAR), categoryCode);
	}

	public void setSubcategoryCode(String subcategoryCode) {
		setField(new FieldDefinition(getEntityName(), getEntityName() + "_SUBCATEGORY_CD", FieldType.VARCHAR),
				subcategoryCode);
	}

	public Object getField(FieldDefinition field) {
		return fieldMap.get(field);
	}

	/**
	 * @param qualifiedFieldName a name such as "RR.RR_ID"
	 */
	public Object getField(String qualifiedFieldName) {
		return fieldMap.get(new FieldDefinition(qualifiedFieldName));
	}

	/**
	 * Sets a field; a definition with a type replaces the one known for the field.
	 */
	public void setField(FieldDefinition field, Object value) {
		FieldDefinition known = fieldDefinitionMap.get(field);
		// An untyped definition, e.g. one from a plain name, keeps the known type. A typed one
		// replaces it.
		if (known == null || field.getFieldType() != null) {
			fieldDefinitionMap.put(field, field);
			known = field;
		}
		// Removing first makes the map store this definition as the key; put alone would keep the
		// old key object and its type. It also moves the field to the end of the iteration order.
		fieldMap.remove(known);
		fieldMap.put(known, value);
	}

	/**
	 * @param qualifiedFieldName a name such as "RR.RR_ID"
	 */
	public void setField(String qualifiedFieldName, Object value) {
		setField(new FieldDefinition(qualifiedFieldName), value);
	}

	/**
	 * @param fieldName a qualified name ("RR.RR_ID") or a field name of this entity ("RR_ID")
	 * @return the definition of the field, or null when the entity has no such field
	 */
	public FieldDefinition getFieldDefinition(String fieldName) {
		FieldDefinition field = (fieldName.indexOf('.') < 0 ? new FieldDefinition(getEntityName(), fieldName)
				: new FieldDefinition(fieldName));
		return getFieldDefinitionMap().get(field);
	}

	/**
	 * @return the definitions of the entity's fields, each mapped to itself: the static and
	 *         user-defined fields of its type (from the type's service) and any other field it holds
	 */
	public Map<FieldDefinition, FieldDefinition> getFieldDefinitionMap() {
		Map<FieldDefinition, FieldDefinition> map = new LinkedHashMap<FieldDefinition, FieldDefinition>();
		// FINANCIAL_ITEM has no service (EntityType.getService throws for it), so only its own
		// fields are listed.
		if (getEntityType() != EntityType.FINANCIAL_ITEM) {
			EntityServiceInterface<? extends BaseEntity> service = getEntityType().getService();
			map.putAll(service.getStaticFieldDefinitionMap());
			map.putAll(service.getUserDefinedFieldDefinitionMap());
		}
		// For the same field, service definitions win over the entity's own; own fields fill in
		// the rest.
		for (FieldDefinition field : fieldDefinitionMap.keySet()) {
			if (!map.containsKey(field)) {
				map.put(field, field);
			}
		}
		// A fresh map is built on each call, and the service's maps are read every time, including
		// for each getFieldDefinition lookup.
		return Collections.unmodifiableMap(map);
	}

	public Map<FieldDefinition, Object> getFieldMap() {
		return Collections.unmodifiableMap(fieldMap);
	}

	/**
	 * @return the field values keyed by qualified field name
	 */
	public Map<String, Object> getAllFields() {
		Map<String, Object> fields = new LinkedHashMap<String, Object>();
		for (Map.Entry<FieldDefinition, Object> entry : fieldMap.entrySet()) {
			// Names come from the stored definitions, so they keep the case the field was last set
			// with.
			fields.put(entry.getKey().getQualifiedFieldName(), entry.getValue());
		}
		return fields;
	}

	/**
	 * @return the value of a field of this entity's table
	 */
	protected Object getOwnField(String fieldName) {
		return fieldMap.get(new FieldDefinition(getEntityName(), fieldName));
	}

	/**
	 * Sets a field of this entity's table.
	 */
	protected void setOwnField(String fieldName, FieldType fieldType, Object value) {
		setField(new FieldDefinition(getEntityName(), fieldName, fieldType), value);
	}

	protected static Long toLong(Object value) {
		// Accepts any Number, e.g. a BigDecimal from JDBC, and cuts fractions: 12.7 gives 12.
		return (value == null ? null : Long.valueOf(((Number) value).longValue()));
	}

	@Override
	public String toString() {
		// e.g. "CASE:42", or "CASE:null" before a key is set.
		return getEntityType() + ":" + getKey();
	}
}
