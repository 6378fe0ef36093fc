/* Stand-in for the screen framework: the built-in IFrameComponent; it writes an iframe showing the URL given by the parameter "url". */
package com.ralnoro.solutions.cpb.web.runtime.component.url;

import com.ralnoro.solutions.cpb.runtime.EvaluationException;
import com.ralnoro.solutions.cpb.web.runtime.FieldRenderContext;
import com.ralnoro.solutions.cpb.web.runtime.component.WebScreenComponent;

import java.io.IOException;

public class IFrameComponent extends WebScreenComponent {
	/** The parameters a field using this component must give. */
	public static final String[] REQUIRED_PARAMS = { "url" };

	public IFrameComponent() {
		super("IFrameComponent");
	}

	@Override
	public void render(FieldRenderContext rc) throws IOException, EvaluationException {
		rc.getOut().print("<iframe src=\"" + escape(rc.getParameters().getStringValue("url", "")) + "\" title=\""
				+ escape(rc.getField().getLabel()) + "\"></iframe>");
	}
}
