/* Stand-in for the screen framework: a field of a screen, a plain input or one drawn by a screen component. */
package com.ralnoro.solutions.cpb.screendefs;

import java.util.LinkedHashMap;
import java.util.Map;

public class Field {
	private final String name;
	private final String label;
	private final String componentName;
	private final boolean required;
	private final boolean readOnly;
	private final String defaultValue;
	private final Map<String, String> parameters = new LinkedHashMap<String, String>();

	public Field(String name, String label, String componentName, boolean required, boolean readOnly, String defaultValue) {
		this.name = name;
		this.label = label;
		this.componentName = componentName;
		this.required = required;
		this.readOnly = readOnly;
		this.defaultValue = defaultValue;
	}

	public String getName() {
		return name;
	}

	public String getLabel() {
		return label == null ? name : label;
	}

	public String getComponentName() {
		return componentName;
	}

	public boolean isRequired() {
		return required;
	}

	public boolean isReadOnly() {
		return readOnly;
	}

	/** The expression giving the field's default value, or null. */
	public String getDefaultValue() {
		return defaultValue;
	}

	/** Parameter expressions by name. */
	public Map<String, String> getParameters() {
		return parameters;
	}
}
