/* Stand-in for the screen framework: a variable registry kept in a map by qualified name. */
package com.ralnoro.solutions.cpb.expr;

import com.ralnoro.solutions.cpb.runtime.VariableDefinition;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class VariableRegistryImpl implements VariableRegistry {
	private final Map<String, VariableDefinition> variables = new ConcurrentHashMap<String, VariableDefinition>();

	public void registerVariable(VariableDefinition definition) {
		variables.put(definition.getQualifiedName(), definition);
	}

	public boolean isRegistered(String name) {
		return variables.containsKey(name);
	}
}
