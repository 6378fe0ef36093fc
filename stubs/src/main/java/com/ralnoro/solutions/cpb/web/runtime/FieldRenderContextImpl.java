/* Stand-in for the screen framework: the field render context that ScreenRenderer hands to components. */
package com.ralnoro.solutions.cpb.web.runtime;

import com.ralnoro.solutions.cpb.expr.Expression;
import com.ralnoro.solutions.cpb.runtime.EvaluationException;
import com.ralnoro.solutions.cpb.runtime.FieldParameters;
import com.ralnoro.solutions.cpb.runtime.FieldParametersImpl;
import com.ralnoro.solutions.cpb.runtime.UIContext;
import com.ralnoro.solutions.cpb.screendefs.Field;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspWriter;

class FieldRenderContextImpl implements FieldRenderContext {
	private final UIContext uiContext;
	private final Field field;
	private final boolean readOnly;
	private final HttpServletRequest request;
	private final JspWriter out;

	FieldRenderContextImpl(UIContext uiContext, Field field, boolean readOnly, HttpServletRequest request, JspWriter out) {
		this.uiContext = uiContext;
		this.field = field;
		this.readOnly = readOnly;
		this.request = request;
		this.out = out;
	}

	public UIContext getUIContext() {
		return uiContext;
	}

	public Field getField() {
		return field;
	}

	public FieldParameters getParameters() throws EvaluationException {
		FieldParametersImpl parameters = new FieldParametersImpl();
		for (Map.Entry<String, String> parameter : field.getParameters().entrySet()) {
			parameters.setValue(parameter.getKey(), new Expression(parameter.getValue()).evaluate(uiContext));
		}
		return parameters;
	}

	public boolean isFieldReadOnly() {
		return readOnly;
	}

	public HttpServletRequest getRequest() {
		return request;
	}

	public JspWriter getOut() {
		return out;
	}
}
