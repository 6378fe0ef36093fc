/* Stand-in for the screen framework: the runtime service's UI definition type registry and its menu file reader. */
package com.ralnoro.solutions.cpb.runtime;

import com.ralnoro.solutions.cpb.expr.VariableRegistry;
import com.ralnoro.solutions.cpb.menu.def.MenuDefinitionNode;

import java.io.InputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public abstract class AbstractCPBRuntimeService implements CPBRuntimeService {
	private final Map<String, UIDefinitionType> uiDefinitionTypes = new ConcurrentHashMap<String, UIDefinitionType>();

	public void registerUIDefinitionType(String name, UIDefinitionType type) {
		uiDefinitionTypes.put(name, type);
	}

	public void unregisterUIDefinitionTypes() {
		uiDefinitionTypes.clear();
	}

	public UIDefinitionType getUIDefinitionType(String name) {
		return name == null ? null : uiDefinitionTypes.get(name);
	}

	/**
	 * Reads the menu with the given id from a menu XML file; see {@link MenuDefinitionNode#parse}.
	 * Returns null when the stream is null or the file has no such menu.
	 */
	public MenuDefinitionNode parseMenuFile(InputStream in, VariableRegistry variableRegistry, String requiredMenuId) {
		return in == null ? null : MenuDefinitionNode.parse(in, variableRegistry, requiredMenuId);
	}
}
