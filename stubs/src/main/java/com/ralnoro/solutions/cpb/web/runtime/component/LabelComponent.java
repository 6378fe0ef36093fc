/* Stand-in for the screen framework: the built-in LabelComponent; it writes the field's value as text. */
package com.ralnoro.solutions.cpb.web.runtime.component;

import com.ralnoro.solutions.cpb.runtime.EvaluationException;
import com.ralnoro.solutions.cpb.web.runtime.FieldRenderContext;

import java.io.IOException;

public class LabelComponent extends WebScreenComponent {
	public LabelComponent() {
		super("LabelComponent");
	}

	@Override
	public void render(FieldRenderContext rc) throws IOException, EvaluationException {
		rc.getOut().print(escape(rc.getUIContext().getValue(rc.getField().getName())));
	}
}
