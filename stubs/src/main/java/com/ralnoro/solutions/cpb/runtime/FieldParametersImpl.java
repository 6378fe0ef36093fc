/* Stand-in for the screen framework: field parameters kept in a map. */
package com.ralnoro.solutions.cpb.runtime;

import java.util.HashMap;
import java.util.Map;

public class FieldParametersImpl implements FieldParameters {
	private final Map<String, Object> values = new HashMap<String, Object>();

	public FieldParametersImpl() {
	}

	public FieldParametersImpl(Map<String, Object> values) {
		if (values != null) {
			this.values.putAll(values);
		}
	}

	public void setValue(String name, Object value) {
		values.put(name, value);
	}

	public Object getValue(String name) {
		return values.get(name);
	}

	public boolean getBooleanValue(String name, boolean defaultValue) {
		Object value = values.get(name);
		return value == null ? defaultValue : Boolean.parseBoolean(value.toString());
	}

	public String getStringValue(String name, String defaultValue) {
		Object value = values.get(name);
		return value == null ? defaultValue : value.toString();
	}

	public long getLongValue(String name, long defaultValue) {
		Object value = values.get(name);
		if (value instanceof Number) {
			return ((Number) value).longValue();
		}
		return value == null ? defaultValue : Long.parseLong(value.toString().trim());
	}
}
