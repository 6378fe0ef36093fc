/* Stand-in for the screen framework: what a screen component gets to draw one field. */
package com.ralnoro.solutions.cpb.web.runtime;

import com.ralnoro.solutions.cpb.runtime.EvaluationException;
import com.ralnoro.solutions.cpb.runtime.FieldParameters;
import com.ralnoro.solutions.cpb.runtime.UIContext;
import com.ralnoro.solutions.cpb.screendefs.Field;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspWriter;

public interface FieldRenderContext {
	UIContext getUIContext();

	Field getField();

	/** The field's parameters, evaluated against the UI context. */
	FieldParameters getParameters() throws EvaluationException;

	boolean isFieldReadOnly();

	HttpServletRequest getRequest();

	JspWriter getOut();
}
