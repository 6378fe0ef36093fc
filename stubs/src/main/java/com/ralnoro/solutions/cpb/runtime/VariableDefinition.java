/* Stand-in for the screen framework: a variable that expressions of a UI definition may name. */
package com.ralnoro.solutions.cpb.runtime;

public interface VariableDefinition {
	/** The full name, for example "CASE.CASE_ID". */
	String getQualifiedName();
}
