package com.ralnoro.solutions.casemgmt.cpb.component;

import com.ralnoro.solutions.cpb.runtime.EvaluationException;
import com.ralnoro.solutions.cpb.web.runtime.FieldRenderContext;
import com.ralnoro.solutions.cpb.web.runtime.component.WebScreenComponent;

import java.io.IOException;

/**
 * The FileEditor component: edits the text of a document held in the field, in a text area of the
 * size given by the parameters "rows" and "cols"; read-only, the text is shown as it is.
 */
public class FileEditorComponent extends WebScreenComponent {

	public static final String COMPONENT_NAME = "FileEditor";

	public FileEditorComponent() {
		super(COMPONENT_NAME);
	}

	@Override
	public void render(FieldRenderContext rc) throws IOException, EvaluationException {
		String name = rc.getField().getName();
		Object text = rc.getUIContext().getValue(name);
		// Read-only text goes in a pre element, so its line breaks and spacing show as typed. The
		// name and the text are escaped in both branches.
		if (rc.isFieldReadOnly()) {
			rc.getOut().print("<pre id=\"" + escape(name) + "\">" + escape(text) + "</pre>");
		} else {
			// The text area is named after the field, so its text is posted back under the field.
			// Without the parameters it is 20 rows by 80 columns.
			rc.getOut().print("<textarea id=\"" + escape(name) + "\" name=\"" + escape(name) + "\" rows=\""
					+ rc.getParameters().getLongValue("rows", 20) + "\" cols=\"" + rc.getParameters().getLongValue("cols", 80)
					+ "\">" + escape(text) + "</textarea>");
		}
	}
}
