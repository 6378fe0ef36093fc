/*
 * Stand-in for the screen framework: writes a screen of a UI context as plain HTML: a form (or a div) holding
 * the context id, a labelled text input (or text, when read-only) per field, and the output of the screen
 * components that draw the other fields and the data grids.
 */
package com.ralnoro.solutions.cpb.web.runtime;

import com.ralnoro.solutions.cpb.expr.function.Function;
import com.ralnoro.solutions.cpb.runtime.EvaluationException;
import com.ralnoro.solutions.cpb.runtime.UIContext;
import com.ralnoro.solutions.cpb.runtime.UIContextImpl;
import com.ralnoro.solutions.cpb.runtime.component.ScreenComponent;
import com.ralnoro.solutions.cpb.runtime.component.ScreenComponentRegistry;
import com.ralnoro.solutions.cpb.screendefs.DataGrid;
import com.ralnoro.solutions.cpb.screendefs.Field;
import com.ralnoro.solutions.cpb.screendefs.Screen;
import com.ralnoro.solutions.cpb.util.DateUtil;
import com.ralnoro.solutions.cpb.web.runtime.component.WebGridComponent;
import com.ralnoro.solutions.cpb.web.runtime.component.WebScreenComponent;

import java.io.IOException;
import java.util.Date;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.PageContext;

import org.apache.commons.lang.StringEscapeUtils;

public class ScreenRenderer {
	private final String screenId;
	private final String formName;
	private final UIContext uiContext;
	private final HttpServletRequest request;
	private boolean writingToDiv;
	private boolean readOnly;

	public ScreenRenderer(String screenId, String formName, UIContext uiContext, HttpServletRequest request) {
		this.screenId = screenId;
		this.formName = formName;
		this.uiContext = uiContext;
		this.request = request;
	}

	public static ScreenRenderer create(String screenId, String formName, UIContext uiContext, HttpServletRequest request) {
		return new ScreenRenderer(screenId, formName, uiContext, request);
	}

	/** Writes a div instead of a form, for a screen shown inside another page's form. */
	public void setWritingToDiv(boolean writingToDiv) {
		this.writingToDiv = writingToDiv;
	}

	public void setReadOnly(boolean readOnly) {
		this.readOnly = readOnly;
	}

	public boolean isReadOnly() {
		return readOnly;
	}

	public void write(PageContext pageContext, JspWriter out) throws IOException, ServletException, EvaluationException {
		Screen screen = uiContext.getUIDefinition().getScreenByID(screenId);
		if (screen == null) {
			throw new EvaluationException("No screen \"" + screenId + "\" in " + uiContext.getUIDefinition().getFileName());
		}
		if (uiContext instanceof UIContextImpl) {
			((UIContextImpl) uiContext).setScreenID(screenId);
		}
		if (uiContext instanceof WebUIContext) {
			((WebUIContext) uiContext).setRequest(request);
		}
		boolean printMode = uiContext.isScreenInPrintMode();
		UIContext previous = Function.setCurrentContext(uiContext);
		try {
			out.println(writingToDiv ? "<div id=\"" + escape(formName) + "\">"
					: "<form name=\"" + escape(formName) + "\" id=\"" + escape(formName) + "\" method=\"post\">");
			out.println("<input type=\"hidden\" name=\"cpb_uiContextID\" value=\"" + escape(uiContext.getUIContextId()) + "\"/>");
			out.println("<table class=\"screen\">");
			for (int i = 0; i < screen.getNextFieldIndex(); i++) {
				Object item = screen.getFieldByIndex(i);
				if (item instanceof Field) {
					writeField(out, (Field) item, readOnly || printMode);
				} else {
					DataGrid grid = (DataGrid) item;
					DataGridRenderContextImpl rc = new DataGridRenderContextImpl(pageContext, uiContext, grid, printMode);
					rc.setDataGridReadOnly(readOnly || grid.isReadOnly(uiContext));
					rc.setDataGridEnabled(grid.isEnabled(uiContext));
					rc.setInitiallyLoadData(true);
					out.println("<tr><td colspan=\"2\"><div class=\"grid\"><h3>" + escape(grid.getLabel(uiContext)) + "</h3>");
					ScreenComponent component = ScreenComponentRegistry.getComponent(grid.getComponentName());
					if (component instanceof WebGridComponent) {
						((WebGridComponent) component).init(request);
						((WebGridComponent) component).render(rc);
					} else {
						WebGridComponent.writeTable(rc);
					}
					out.println("</div></td></tr>");
				}
			}
			out.println("</table>");
			out.println(writingToDiv ? "</div>" : "</form>");
		} finally {
			Function.setCurrentContext(previous);
		}
	}

	private void writeField(JspWriter out, Field field, boolean allReadOnly) throws IOException, ServletException, EvaluationException {
		boolean fieldReadOnly = allReadOnly || field.isReadOnly();
		out.print("<tr><th><label for=\"" + escape(field.getName()) + "\">" + escape(field.getLabel())
				+ (field.isRequired() ? " *" : "") + "</label></th><td>");
		ScreenComponent component = ScreenComponentRegistry.getComponent(field.getComponentName());
		if (component instanceof WebScreenComponent) {
			((WebScreenComponent) component).init(request);
			((WebScreenComponent) component).render(new FieldRenderContextImpl(uiContext, field, fieldReadOnly, request, out));
		} else {
			Object value = uiContext.getValue(field.getName());
			String text = value instanceof Date ? DateUtil.formatPreferredDate((Date) value, request.getLocale())
					: value == null ? "" : value.toString();
			out.print(fieldReadOnly ? escape(text) : "<input type=\"text\" id=\"" + escape(field.getName()) + "\" name=\""
					+ escape(field.getName()) + "\" value=\"" + escape(text) + "\"/>");
		}
		out.println("</td></tr>");
	}

	private static String escape(String text) {
		return StringEscapeUtils.escapeHtml(text);
	}
}
