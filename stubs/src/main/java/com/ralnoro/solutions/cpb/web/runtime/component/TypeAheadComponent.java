/* Stand-in for the screen framework: the built-in TypeAheadComponent; it writes a text input for the field offering, as the user types, the values of the list parameter "items". */
package com.ralnoro.solutions.cpb.web.runtime.component;

import com.ralnoro.solutions.cpb.runtime.EvaluationException;
import com.ralnoro.solutions.cpb.web.runtime.FieldRenderContext;

import java.io.IOException;

public class TypeAheadComponent extends WebScreenComponent {
	public TypeAheadComponent() {
		super("TypeAheadComponent");
	}

	@Override
	public void render(FieldRenderContext rc) throws IOException, EvaluationException {
		String name = rc.getField().getName();
		Object value = rc.getUIContext().getValue(name);
		if (rc.isFieldReadOnly()) {
			rc.getOut().print(escape(value));
			return;
		}
		rc.getOut().print("<input type=\"text\" name=\"" + escape(name) + "\" value=\"" + escape(value) + "\" list=\""
				+ escape(name) + "_items\"/><datalist id=\"" + escape(name) + "_items\">");
		Object items = rc.getParameters().getValue("items");
		if (items instanceof Iterable) {
			for (Object item : (Iterable<?>) items) {
				rc.getOut().print("<option value=\"" + escape(item) + "\"/>");
			}
		}
		rc.getOut().print("</datalist>");
	}
}
