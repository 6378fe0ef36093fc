/* Stand-in for the screen framework: the built-in LinkToDirectiveComponent; it writes a link to the address given by the parameter "url" (a directive's URL), labelled by the parameter "label" or the field's label. */
package com.ralnoro.solutions.cpb.web.runtime.component;

import com.ralnoro.solutions.cpb.runtime.EvaluationException;
import com.ralnoro.solutions.cpb.web.runtime.FieldRenderContext;

import java.io.IOException;

public class LinkToDirectiveComponent extends WebScreenComponent {
	public LinkToDirectiveComponent() {
		super("LinkToDirectiveComponent");
	}

	@Override
	public void render(FieldRenderContext rc) throws IOException, EvaluationException {
		String label = rc.getParameters().getStringValue("label", rc.getField().getLabel());
		rc.getOut().print("<a href=\"" + escape(rc.getParameters().getStringValue("url", "#")) + "\">" + escape(label) + "</a>");
	}
}
