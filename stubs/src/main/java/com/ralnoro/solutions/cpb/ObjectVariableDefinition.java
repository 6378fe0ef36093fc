/* Stand-in for the screen framework: a variable that holds any object, declared by its name. */
package com.ralnoro.solutions.cpb;

import com.ralnoro.solutions.cpb.runtime.VariableDefinition;

public class ObjectVariableDefinition implements VariableDefinition {
	private final String name;

	public ObjectVariableDefinition(String name) {
		this.name = name;
	}

	public String getQualifiedName() {
		return name;
	}
}
