/* Stand-in for the screen framework: the evaluated parameters of a field or data grid. */
package com.ralnoro.solutions.cpb.runtime;

public interface FieldParameters {
	Object getValue(String name) throws EvaluationException;

	boolean getBooleanValue(String name, boolean defaultValue);

	String getStringValue(String name, String defaultValue);

	long getLongValue(String name, long defaultValue);
}
