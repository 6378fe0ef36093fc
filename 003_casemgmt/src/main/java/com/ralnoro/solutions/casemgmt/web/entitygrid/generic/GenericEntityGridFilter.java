package com.ralnoro.solutions.casemgmt.web.entitygrid.generic;

import com.ralnoro.solutions.casemgmt.domain.FieldDefinition;
import com.ralnoro.solutions.casemgmt.domain.FieldType;

import java.util.Map;

/**
 * A filter of a GenericEntityGrid: the text "FIELD=VALUE" (the field of the grid's table), the value
 * read as the field's type says (a number, true/false or text); no value keeps every row.
 */
public class GenericEntityGridFilter {

	private final String fieldName;
	private final Object filterValue;

	private GenericEntityGridFilter(String fieldName, Object filterValue) {
		this.fieldName = fieldName;
		this.filterValue = filterValue;
	}

	/**
	 * @param fieldDefinitionMap the fields of the table (keys); a field without a type is compared as text
	 * @throws IllegalArgumentException when the text is not FIELD=VALUE
	 */
	public static GenericEntityGridFilter createFilter(String filter, String tableName,
			Map<FieldDefinition, FieldDefinition> fieldDefinitionMap) {
		int equals = filter.indexOf('=');
		// Rejects a text without '=' (-1) and a text starting with '=' (0, no field name). "A="
		// passes with a null value.
		if (equals <= 0) {
			throw new IllegalArgumentException("A GenericEntityGrid filter must be FIELD=VALUE: " + filter);
		}
		// Only the first '=' splits, so "NOTE=a=b" gives field NOTE and value "a=b".
		String fieldName = filter.substring(0, equals).trim();
		String text = filter.substring(equals + 1).trim();
		FieldType type = null;
		for (Map.Entry<FieldDefinition, FieldDefinition> field : fieldDefinitionMap.entrySet()) {
			// The value definition is preferred; the key is used when the value is null.
			FieldDefinition definition = field.getValue() != null ? field.getValue() : field.getKey();
			// Matched without regard to case against "<table>.<field>". If several fields match,
			// the last one wins.
			if (definition.getQualifiedFieldName().equalsIgnoreCase(tableName + "." + fieldName)) {
				type = definition.getFieldType();
			}
		}
		Object value = text;
		// An empty value or the literal "null" keeps every row.
		if (text.length() == 0 || "null".equals(text)) {
			value = null;
		} else if (type == FieldType.BIGINT) {
			// A non-numeric value for a BIGINT or DOUBLE field throws NumberFormatException.
			value = Long.valueOf(text);
		} else if (type == FieldType.DOUBLE) {
			value = Double.valueOf(text);
		} else if (type == FieldType.BOOLEAN) {
			// Any text but "true", in any case, gives false.
			value = Boolean.valueOf(text);
		}
		return new GenericEntityGridFilter(fieldName, value);
	}

	public String getFieldName() {
		return fieldName;
	}

	public Object getFilterValue() {
		return filterValue;
	}

	@Override
	public String toString() {
		return fieldName + "=" + filterValue;
	}
}
