/* Stand-in for the screen framework: a UI context keeping its values in a map; it initialises and validates screens. */
package com.ralnoro.solutions.cpb.runtime;

import com.ralnoro.solutions.cpb.expr.Expression;
import com.ralnoro.solutions.cpb.screendefs.Field;
import com.ralnoro.solutions.cpb.screendefs.Screen;
import com.ralnoro.solutions.cpb.screendefs.UIDefinition;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.struts.action.ActionMessage;
import org.apache.struts.action.ActionMessages;

public class UIContextImpl implements UIContext {
	private static final AtomicLong NEXT_ID = new AtomicLong(1);

	private final Map<String, Object> values = Collections.synchronizedMap(new LinkedHashMap<String, Object>());
	private final String id = "uiContext" + NEXT_ID.getAndIncrement();
	private final Locale locale;
	private final UIDefinition uiDefinition;
	private final UIDefinitionType uiDefinitionType;
	private String screenId;
	private boolean screenInPrintMode;

	public UIContextImpl(Locale locale) {
		this(null, null, locale);
	}

	public UIContextImpl(UIDefinition uiDefinition, UIDefinitionType uiDefinitionType, Locale locale) {
		this.uiDefinition = uiDefinition;
		this.uiDefinitionType = uiDefinitionType;
		this.locale = locale;
	}

	public Object getValue(String name) {
		return values.get(name);
	}

	public void setValue(String name, Object value) {
		values.put(name, value);
	}

	public void putAll(Map<String, Object> newValues) {
		values.putAll(newValues);
	}

	public boolean containsKey(String name) {
		return values.containsKey(name);
	}

	public Collection<Map.Entry<String, Object>> getEntrySet() {
		synchronized (values) {
			return new ArrayList<Map.Entry<String, Object>>(values.entrySet());
		}
	}

	public String getUIContextId() {
		return id;
	}

	public Locale getLocale() {
		return locale;
	}

	public String getScreenID() {
		return screenId;
	}

	public void setScreenID(String screenId) {
		this.screenId = screenId;
	}

	public UIDefinition getUIDefinition() {
		return uiDefinition;
	}

	public UIDefinitionType getUIDefinitionType() {
		return uiDefinitionType;
	}

	public boolean isScreenInPrintMode() {
		return screenInPrintMode;
	}

	public void setScreenInPrintMode(boolean screenInPrintMode) {
		this.screenInPrintMode = screenInPrintMode;
	}

	protected Screen getScreen(String screenId) throws EvaluationException {
		Screen screen = uiDefinition == null ? null : uiDefinition.getScreenByID(screenId);
		if (screen == null) {
			throw new EvaluationException("No screen \"" + screenId + "\" in UI definition "
					+ (uiDefinition == null ? null : uiDefinition.getFileName()));
		}
		return screen;
	}

	/** Sets the value of each field of the screen that is still null and has a default expression. */
	public void setDefaultValues(String screenId) throws EvaluationException {
		for (Field field : getScreen(screenId).getFields()) {
			if (field.getDefaultValue() != null && getValue(field.getName()) == null) {
				setValue(field.getName(), new Expression(field.getDefaultValue()).evaluate(this));
			}
		}
	}

	public void validate(String screenId, ActionMessages errors) throws EvaluationException {
		Screen screen = getScreen(screenId);
		for (Field field : screen.getFields()) {
			Object value = getValue(field.getName());
			if (field.isRequired() && (value == null || value.toString().trim().length() == 0)) {
				errors.add(field.getName(), new ActionMessage("errors.required", field.getLabel()));
			}
		}
		for (String[] validation : screen.getValidations()) {
			if (!Expression.isTrue(new Expression(validation[0]).evaluate(this))) {
				errors.add(ActionMessages.GLOBAL_MESSAGE, new ActionMessage(validation[1]));
			}
		}
	}
}
