/* Stand-in for the screen framework: a screen component that draws one field of a web page and may act on the context's events. */
package com.ralnoro.solutions.cpb.web.runtime.component;

import com.ralnoro.solutions.cpb.runtime.EvaluationException;
import com.ralnoro.solutions.cpb.runtime.RuntimeEvent;
import com.ralnoro.solutions.cpb.runtime.UIContext;
import com.ralnoro.solutions.cpb.runtime.component.ScreenComponent;
import com.ralnoro.solutions.cpb.screendefs.Field;
import com.ralnoro.solutions.cpb.web.runtime.FieldRenderContext;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringEscapeUtils;

/**
 * The UI definition type name and the required flag the constructors take are not checked by the
 * stand-in: any definition may use any registered component.
 */
public abstract class WebScreenComponent extends ScreenComponent {
	public WebScreenComponent(String name) {
		super(name);
	}

	public WebScreenComponent(String name, String uiDefTypeName) {
		super(name);
	}

	public WebScreenComponent(boolean required) {
		super(null);
	}

	public WebScreenComponent(String name, String uiDefTypeName, boolean required) {
		super(name);
	}

	/** Called before the component draws a field of the page, to add what the page needs. */
	public void init(HttpServletRequest request) {
	}

	public abstract void render(FieldRenderContext renderContext) throws IOException, ServletException, EvaluationException;

	/** Called for each field drawn by this component when the context fires an event; does nothing by default. */
	public void handleEvent(Field field, UIContext uiContext, HttpServletRequest request, RuntimeEvent event)
			throws EvaluationException {
	}

	protected static String escape(Object value) {
		return value == null ? "" : StringEscapeUtils.escapeHtml(value.toString());
	}
}
