/* Stand-in for the screen framework: the built-in WorkflowAdminComponent; it writes a link to the workflow administration page given by the parameter "url", labelled by the field. */
package com.ralnoro.solutions.cpb.web.runtime.component;

import com.ralnoro.solutions.cpb.runtime.EvaluationException;
import com.ralnoro.solutions.cpb.web.runtime.FieldRenderContext;

import java.io.IOException;

public class WorkflowAdminComponent extends WebScreenComponent {
	public WorkflowAdminComponent() {
		super("WorkflowAdminComponent");
	}

	@Override
	public void render(FieldRenderContext rc) throws IOException, EvaluationException {
		rc.getOut().print("<a href=\"" + escape(rc.getParameters().getStringValue("url", "#")) + "\">" + escape(rc.getField().getLabel()) + "</a>");
	}
}
