/* Stand-in for the screen framework: the registered screen components, by name. */
package com.ralnoro.solutions.cpb.runtime.component;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class ScreenComponentRegistry {
	private static final Map<String, ScreenComponent> COMPONENTS = new ConcurrentHashMap<String, ScreenComponent>();

	private ScreenComponentRegistry() {
	}

	public static void register(ScreenComponent component) {
		COMPONENTS.put(component.getName(), component);
	}

	/** Removes every registered component. */
	public static void unregister() {
		COMPONENTS.clear();
	}

	public static ScreenComponent getComponent(String name) {
		return name == null ? null : COMPONENTS.get(name);
	}
}
