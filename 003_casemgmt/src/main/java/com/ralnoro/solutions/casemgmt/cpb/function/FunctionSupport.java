package com.ralnoro.solutions.casemgmt.cpb.function;

import com.ralnoro.solutions.casemgmt.dao.SearchDao;
import com.ralnoro.solutions.casemgmt.domain.EntityType;
import com.ralnoro.solutions.casemgmt.service.ServiceLocator;
import com.ralnoro.solutions.cpb.runtime.EvaluationException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * Argument conversions shared by the case-management functions: expressions hand over numbers as
 * Long or BigDecimal, keys also as text, and lists as any collection.
 */
public final class FunctionSupport {

	private FunctionSupport() {
	}

	/** @return the number or numeric text as a Long; null or blank gives null */
	public static Long toLong(Object value) {
		if (value instanceof Number) {
			// Fractions are dropped, so BigDecimal 12.9 gives 12.
			return Long.valueOf(((Number) value).longValue());
		}
		// Text is trimmed, so " 42 " gives 42. Text that is not a number throws
		// NumberFormatException.
		return value == null || value.toString().trim().length() == 0 ? null : Long.valueOf(value.toString().trim());
	}

	/** @return the collection as a new list, null as an empty list, any other value as a one-element list */
	public static List<Object> toList(Object value) {
		if (value instanceof Collection<?>) {
			// A copy, so callers can change the list without touching the argument.
			return new ArrayList<Object>((Collection<?>) value);
		}
		return value == null ? new ArrayList<Object>() : new ArrayList<Object>(Collections.singletonList(value));
	}

	/** @return the keys of the value (a key or a collection of keys), without nulls */
	public static List<Long> toKeys(Object value) {
		List<Long> keys = new ArrayList<Long>();
		for (Object key : toList(value)) {
			// Null and blank elements are skipped. Text that is not a number throws
			// NumberFormatException.
			if (toLong(key) != null) {
				keys.add(toLong(key));
			}
		}
		return keys;
	}

	/** @return the entity type of that name (CASE, INCIDENT, PARTY, RR, EFILE, ...) */
	public static EntityType toEntityType(Object name) throws EvaluationException {
		EntityType type = EntityType.find(name == null ? null : name.toString());
		if (type == null) {
			throw new EvaluationException("No entity type is named " + name);
		}
		return type;
	}

	/** @return the field name qualified with the table, unless it is qualified already */
	public static String qualify(String tableName, Object fieldName) {
		String name = String.valueOf(fieldName);
		// ("CASE", "CASE_DESC") gives "CASE.CASE_DESC". A null field name becomes "CASE.null".
		return name.indexOf('.') < 0 ? tableName + "." + name : name;
	}

	/** @return whether the two values are equal, numbers by value and others by their text */
	public static boolean same(Object left, Object right) {
		if (left instanceof Number && right instanceof Number) {
			// Compared as doubles, so Long 3 equals BigDecimal 3.00. Longs that differ only beyond
			// double precision (above 2^53) compare equal.
			return ((Number) left).doubleValue() == ((Number) right).doubleValue();
		}
		// 5 and "5" match by text, but 5 and "5.0" do not. Two nulls match.
		return left == null ? right == null : right != null && left.toString().equals(right.toString());
	}

	/** @return the arguments from the index on, the elements of a collection one by one */
	public static List<Object> values(Object[] args, int from) {
		List<Object> values = new ArrayList<Object>();
		for (int i = from; i < args.length; i++) {
			// Only one level is flattened; a collection inside a collection is added as one value.
			if (args[i] instanceof Collection<?>) {
				values.addAll((Collection<?>) args[i]);
			} else {
				values.add(args[i]);
			}
		}
		return values;
	}

	public static SearchDao getSearchDao() {
		return (SearchDao) ServiceLocator.getService("searchDao");
	}
}
