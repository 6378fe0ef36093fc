package com.ralnoro.solutions.casemgmt.dao;

import com.ralnoro.solutions.casemgmt.domain.BaseEntity;
import com.ralnoro.solutions.casemgmt.domain.EntityType;
import com.ralnoro.solutions.casemgmt.domain.FieldDefinition;
import com.ralnoro.solutions.casemgmt.domain.FieldType;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The values of the user-defined fields (UDFs) of the entities. The fields are defined in UDF_DEF;
 * their values are rows of &lt;TYPE&gt;_UDF_{CHAR|NUM|DATE}_VALUE, one per value (row_no from 1),
 * stamped with the valid_from_dttm of the entity version they belong to.
 */
public class UserDefinedFieldValueDao extends BaseDao {

	/**
	 * Loads the UDF values of the entity's current version into its fields; a field with more than
	 * one row gets the list of its values.
	 */
	@SuppressWarnings("unchecked")
	public void getUDFValues(BaseEntity entity) {
		// An entity without a key has no stored values, and its fields are left untouched.
		if (entity.getKey() == null) {
			return;
		}
		try {
			List<Map<String, Object>> rows = getSqlMapClient().queryForList(getStatementId("getUDFValues"),
					createParamMap(entity));
			Map<FieldDefinition, List<Object>> values = new HashMap<FieldDefinition, List<Object>>();
			for (Map<String, Object> row : rows) {
				// Rows are grouped by FieldDefinition, so the rows of one field must give equal
				// definitions.
				FieldDefinition field = new FieldDefinition((String) row.get("udf_table_nm"),
						(String) row.get("udf_nm"), FieldType.valueOf((String) row.get("udf_type_nm")));
				List<Object> fieldValues = values.get(field);
				if (fieldValues == null) {
					fieldValues = new ArrayList<Object>();
					values.put(field, fieldValues);
					entity.setField(field, null);
				}
				// The order within a field's list is the order in which the query returns the
				// rows.
				fieldValues.add(toFieldValue(field.getFieldType(), row));
			}
			for (Map.Entry<FieldDefinition, List<Object>> entry : values.entrySet()) {
				List<Object> fieldValues = entry.getValue();
				// One row gives the plain value and two or more give a list; for example, rows 1
				// "a" and 2 "b" give ["a", "b"]. A one-element list stored by insertUDFValues
				// therefore reads back as a plain value.
				entity.setField(entry.getKey(), fieldValues.size() == 1 ? fieldValues.get(0) : fieldValues);
			}
		} catch (SQLException ex) {
			throw new RuntimeException(ex);
		}
	}

	/**
	 * Loads the UDF values of each entity of the list.
	 */
	public void getUDFValues(List<? extends BaseEntity> entities) {
		for (BaseEntity entity : entities) {
			getUDFValues(entity);
		}
	}

	/**
	 * Stores the values of the entity's user-defined fields for its current version.
	 */
	@SuppressWarnings("unchecked")
	public void insertUDFValues(BaseEntity entity) {
		try {
			Map<String, Object> defParams = createParamMap(entity);
			List<Map<String, Object>> definitions = getSqlMapClient().queryForList(
					getStatementId("getUDFDefinitions"), defParams);
			for (Map<String, Object> definition : definitions) {
				FieldType type = FieldType.valueOf((String) definition.get("udf_type_nm"));
				FieldDefinition field = new FieldDefinition((String) definition.get("udf_table_nm"),
						(String) definition.get("udf_nm"), type);
				Object value = entity.getField(field);
				// A null field writes no rows, so it is not set when the entity is loaded again.
				if (value == null) {
					continue;
				}
				// A list writes one row per element with row_no counting from 1; for example, [5,
				// 7] gives rows (1, 5) and (2, 7). A null element is still written.
				List<?> values = (value instanceof List ? (List<?>) value : Collections.singletonList(value));
				for (int i = 0; i < values.size(); i++) {
					Map<String, Object> paramMap = createParamMap(entity);
					paramMap.put("valueTable", getValueTable(entity.getEntityType(), type));
					paramMap.put("udfTableName", field.getTableName());
					paramMap.put("udfName", field.getFieldName());
					paramMap.put("rowNo", Integer.valueOf(i + 1));
					paramMap.put("value", values.get(i));
					getSqlMapClient().insert(getStatementId(getInsertStatement(type)), paramMap);
				}
			}
		} catch (SQLException ex) {
			throw new RuntimeException(ex);
		}
	}

	/**
	 * Deletes the UDF values of every version of the entity.
	 */
	public void deleteUDFValues(BaseEntity entity) {
		try {
			getSqlMapClient().delete(getStatementId("deleteUDFValues"), createParamMap(entity));
		} catch (SQLException ex) {
			throw new RuntimeException(ex);
		}
	}


	/**
	 * This must pick the same table kind as getInsertStatement and toFieldValue for each type; any
	 * type that is neither numeric nor a date goes to the CHAR table.
	 */
	private static String getValueTable(EntityType entityType, FieldType type) {
		switch (type) {
		case BIGINT:
		case DOUBLE:
			return entityType.name() + "_UDF_NUM_VALUE";
		case DATE:
		case TIMESTAMP:
			return entityType.name() + "_UDF_DATE_VALUE";
		default:
			return entityType.name() + "_UDF_CHAR_VALUE";
		}
	}

	private static String getInsertStatement(FieldType type) {
		switch (type) {
		case BIGINT:
		case DOUBLE:
			return "insertUDFNumValue";
		case DATE:
		case TIMESTAMP:
			return "insertUDFDateValue";
		default:
			return "insertUDFCharValue";
		}
	}

	/**
	 * The driver may return any Number for num_value. A BIGINT becomes a Long, which drops any
	 * fraction, and a DOUBLE becomes a Double.
	 */
	private static Object toFieldValue(FieldType type, Map<String, Object> row) {
		switch (type) {
		case BIGINT:
			Number longValue = (Number) row.get("num_value");
			return (longValue == null ? null : Long.valueOf(longValue.longValue()));
		case DOUBLE:
			Number doubleValue = (Number) row.get("num_value");
			return (doubleValue == null ? null : Double.valueOf(doubleValue.doubleValue()));
		case DATE:
		case TIMESTAMP:
			return row.get("date_value");
		default:
			return row.get("char_value");
		}
	}
}
