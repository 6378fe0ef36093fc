/* Stand-in for the screen framework: a kind of UI definition (case, incident, ...) with the variables its screens may name. */
package com.ralnoro.solutions.cpb.runtime;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class UIDefinitionType implements Cloneable {
	private List<VariableDefinition> variableDefinitions = new ArrayList<VariableDefinition>();

	protected void addVariableDefinition(VariableDefinition definition) {
		variableDefinitions.add(definition);
	}

	public Collection<VariableDefinition> getVariableDefinitions() {
		return variableDefinitions;
	}

	/** A copy with its own variable list, so the copy may be changed without touching the registered type. */
	@Override
	public Object clone() {
		try {
			UIDefinitionType copy = (UIDefinitionType) super.clone();
			copy.variableDefinitions = new ArrayList<VariableDefinition>(variableDefinitions);
			return copy;
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
	}
}
