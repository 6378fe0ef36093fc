/* Stand-in for the screen framework: what a UI definition must give a screen component (its required parameters), registered by component name. */
package com.ralnoro.solutions.cpb.runtime.component;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ComponentDefinition {
	private static final Map<String, ComponentDefinition> DEFINITIONS = new ConcurrentHashMap<String, ComponentDefinition>();

	private final String componentName;
	private final List<String> requiredParameters;

	public ComponentDefinition(String componentName, String... requiredParameters) {
		this.componentName = componentName;
		this.requiredParameters = Arrays.asList(requiredParameters);
	}

	public static void register(ComponentDefinition definition) {
		DEFINITIONS.put(definition.getComponentName(), definition);
	}

	/** Removes every registered definition. */
	public static void unregister() {
		DEFINITIONS.clear();
	}

	public static ComponentDefinition get(String componentName) {
		return DEFINITIONS.get(componentName);
	}

	public String getComponentName() {
		return componentName;
	}

	public List<String> getRequiredParameters() {
		return requiredParameters;
	}
}
