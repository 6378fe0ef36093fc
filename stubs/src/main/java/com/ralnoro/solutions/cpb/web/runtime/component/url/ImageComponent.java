/* Stand-in for the screen framework: the built-in ImageComponent; it writes an image from the URL given by the parameter "url". */
package com.ralnoro.solutions.cpb.web.runtime.component.url;

import com.ralnoro.solutions.cpb.runtime.EvaluationException;
import com.ralnoro.solutions.cpb.web.runtime.FieldRenderContext;
import com.ralnoro.solutions.cpb.web.runtime.component.WebScreenComponent;

import java.io.IOException;

public class ImageComponent extends WebScreenComponent {
	public ImageComponent() {
		super("ImageComponent");
	}

	@Override
	public void render(FieldRenderContext rc) throws IOException, EvaluationException {
		rc.getOut().print("<img src=\"" + escape(rc.getParameters().getStringValue("url", "")) + "\" title=\""
				+ escape(rc.getField().getLabel()) + "\"/>");
	}
}
