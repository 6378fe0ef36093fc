package com.ralnoro.solutions.casemgmt.util;

import com.ralnoro.solutions.casemgmt.domain.BaseEntity;
import com.ralnoro.solutions.casemgmt.domain.EntityRelationship;
import com.ralnoro.solutions.casemgmt.domain.FieldDefinition;
import com.ralnoro.solutions.casemgmt.exception.InvalidFieldValueException;
import com.ralnoro.solutions.casemgmt.service.EntityServiceInterface;

import java.sql.Date;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * Helpers for the domain objects.
 */
public final class DomainUtil {

	private DomainUtil() {
	}

	/**
	 * @return the object's hash code, 0 for null
	 */
	public static int hashCode(Object object) {
		return object == null ? 0 : object.hashCode();
	}

	/**
	 * @return the keys of the related entities, in the order of the relationships
	 */
	public static List<Long> getEntityRelationshipKeys(List<EntityRelationship> relationships) {
		List<Long> keys = new ArrayList<Long>();
		for (EntityRelationship relationship : relationships) {
			keys.add(relationship.getEntityKey());
		}
		return keys;
	}

	/**
	 * Converts text (for example a request parameter) to a value of the field's type: a whole
	 * number, a decimal number, a date (yyyy-MM-dd), a timestamp (yyyy-MM-dd HH:mm:ss[.f]), true or
	 * false, or the text itself. Blank text gives null.
	 * @throws InvalidFieldValueException when the text is not a value of the field's type
	 */
	public static Object getFieldValueForFieldDefinition(FieldDefinition field, String value)
			throws InvalidFieldValueException {
		if (StringUtils.isBlank(value) || field.getFieldType() == null) {
			// Blank text gives null for every type. A field without a type keeps the text
			// untrimmed.
			return StringUtils.isBlank(value) ? null : value;
		}
		// Only the parsed types use the trimmed text; the default case returns the value as given.
		String text = value.trim();
		try {
			switch (field.getFieldType()) {
			case BIGINT:
				// Long.valueOf rejects decimals and numbers beyond the long range.
				return Long.valueOf(text);
			case DOUBLE:
				return Double.valueOf(text);
			case DATE:
				return Date.valueOf(text);
			case TIMESTAMP:
				// A 10-character text (a date alone, yyyy-MM-dd) gets " 00:00:00" appended, so it
				// means midnight.
				return Timestamp.valueOf(text.length() == 10 ? text + " 00:00:00" : text);
			case BOOLEAN:
				// Boolean.valueOf would turn any other text into false, so anything else is
				// rejected here.
				if (!"true".equalsIgnoreCase(text) && !"false".equalsIgnoreCase(text)) {
					throw new IllegalArgumentException("Not true or false: " + text);
				}
				return Boolean.valueOf(text);
			default:
				return value;
			}
		} catch (IllegalArgumentException e) {
			throw new InvalidFieldValueException("Invalid value for " + field.getQualifiedFieldName() + ": " + value, e);
		}
	}

	/**
	 * Converts text to a value of the named field of the service's entities (see
	 * {@link #getFieldValueForFieldDefinition(FieldDefinition, String)}); a field the service does not
	 * know keeps the text.
	 * @throws InvalidFieldValueException when the text is not a value of the field's type
	 */
	public static Object getFieldValueForFieldDefinition(String fieldName, String value,
			EntityServiceInterface<? extends BaseEntity> service) throws InvalidFieldValueException {
		FieldDefinition key = new FieldDefinition(fieldName);
		// A definition made from the name serves as the key. A static field wins over a
		// user-defined one of the same name.
		FieldDefinition field = service.getStaticFieldDefinitionMap().get(key);
		if (field == null) {
			field = service.getUserDefinedFieldDefinitionMap().get(key);
		}
		return getFieldValueForFieldDefinition(field == null ? key : field, value);
	}
}
