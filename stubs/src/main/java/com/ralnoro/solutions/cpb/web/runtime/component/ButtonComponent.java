/* Stand-in for the screen framework: the built-in ButtonComponent; it writes a submit button labelled by the field; pressing it posts the form with the field's name as cpb_button. */
package com.ralnoro.solutions.cpb.web.runtime.component;

import com.ralnoro.solutions.cpb.runtime.EvaluationException;
import com.ralnoro.solutions.cpb.web.runtime.FieldRenderContext;

import java.io.IOException;

public class ButtonComponent extends WebScreenComponent {
	public ButtonComponent() {
		super("ButtonComponent");
	}

	@Override
	public void render(FieldRenderContext rc) throws IOException, EvaluationException {
		rc.getOut().print("<button type=\"submit\" name=\"cpb_button\" value=\"" + escape(rc.getField().getName()) + "\""
				+ (rc.isFieldReadOnly() ? " disabled" : "") + ">" + escape(rc.getField().getLabel()) + "</button>");
	}
}
