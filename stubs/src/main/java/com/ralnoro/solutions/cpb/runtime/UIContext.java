/* Stand-in for the screen framework: the values of one screen session (UI context), with its UI definition. */
package com.ralnoro.solutions.cpb.runtime;

import com.ralnoro.solutions.cpb.screendefs.UIDefinition;

import java.util.Collection;
import java.util.Map;

import org.apache.struts.action.ActionMessages;

public interface UIContext {
	Object getValue(String name);

	void setValue(String name, Object value);

	boolean containsKey(String name);

	/** A copy of the entries, so callers may set values while they go through it. */
	Collection<Map.Entry<String, Object>> getEntrySet();

	String getUIContextId();

	/** The screen last initialised or rendered in this context. */
	String getScreenID();

	UIDefinition getUIDefinition();

	UIDefinitionType getUIDefinitionType();

	/** Adds a Struts message to errors for each required field left blank and each failed validation of the screen. */
	void validate(String screenId, ActionMessages errors) throws EvaluationException;

	boolean isScreenInPrintMode();
}
