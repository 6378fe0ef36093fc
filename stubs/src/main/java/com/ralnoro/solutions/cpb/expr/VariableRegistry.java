/* Stand-in for the screen framework: the variables that expressions read from a given source may name. */
package com.ralnoro.solutions.cpb.expr;

import com.ralnoro.solutions.cpb.runtime.VariableDefinition;

public interface VariableRegistry {
	void registerVariable(VariableDefinition definition);

	boolean isRegistered(String name);
}
