/* Stand-in for the screen framework: the runtime service, holding the registered UI definition types. */
package com.ralnoro.solutions.cpb.runtime;

public interface CPBRuntimeService {
	void registerUIDefinitionType(String name, UIDefinitionType type);

	void unregisterUIDefinitionTypes();

	UIDefinitionType getUIDefinitionType(String name);
}
