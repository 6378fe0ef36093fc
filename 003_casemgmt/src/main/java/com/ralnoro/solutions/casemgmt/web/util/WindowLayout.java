package com.ralnoro.solutions.casemgmt.web.util;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * The kind of window a page is shown in. It travels as the <code>windowLayout</code> parameter and
 * attribute; a page is shown by forwarding to the layout page with its content file.
 */
public enum WindowLayout {
	MODAL_DIALOG, MAIN_DIALOG, POPUP_WINDOW, PRINT_WINDOW;

	public static final String PARAMETER = "windowLayout";

	/** The request attribute naming the content page the layout page includes. */
	public static final String CONTENT_FILE = "com.ralnoro.web.content_file";

	public static final String LAYOUT_PAGE = "/tiles/layout.jsp";

	public static WindowLayout getWindowLayout(HttpServletRequest request) {
		// MAIN_DIALOG when neither the attribute nor the parameter names a layout.
		return getWindowLayout(request, MAIN_DIALOG);
	}

	/**
	 * @return the layout set on the request, else the one of the parameter, else the default
	 */
	public static WindowLayout getWindowLayout(HttpServletRequest request, WindowLayout defaultLayout) {
		Object layout = request.getAttribute(PARAMETER);
		// The attribute set by setWindowLayout or forwardToLayout wins over the URL parameter for
		// the rest of the request.
		if (layout instanceof WindowLayout) {
			return (WindowLayout) layout;
		}
		String value = request.getParameter(PARAMETER);
		for (WindowLayout windowLayout : values()) {
			// Matched case-insensitively; an unknown or missing value gives defaultLayout, which
			// may be null.
			if (windowLayout.name().equalsIgnoreCase(value)) {
				return windowLayout;
			}
		}
		return defaultLayout;
	}

	public static void setWindowLayout(WindowLayout windowLayout, HttpServletRequest request) {
		request.setAttribute(PARAMETER, windowLayout);
	}

	/** Shows the mapping's content forward <code>view</code> in this layout. */
	public ActionForward forwardToLayout(ActionMapping mapping, HttpServletRequest request) {
		return forwardToLayout(mapping, request, mapping.findForward("view"));
	}

	/** Shows the content page of the forward in this layout. */
	public ActionForward forwardToLayout(ActionMapping mapping, HttpServletRequest request, ActionForward content) {
		// Set before forwarding so the layout page and later getWindowLayout calls in the request
		// see this layout.
		setWindowLayout(this, request);
		// content must not be null; a mapping without a view forward fails here.
		request.setAttribute(CONTENT_FILE, content.getPath());
		ActionForward layout = mapping.findForward("layout");
		// The mapping's own layout forward wins; otherwise the shared layout page is used.
		return layout != null ? layout : new ActionForward(LAYOUT_PAGE);
	}
}
