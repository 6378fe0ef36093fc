/*
 * Checks a link's parameters and redirects to the entity's own page. The page's action comes from
 * WebUtil for the found type, and the readOnly and popup flags pick the view mode and window
 * layout passed along in the query string.
 */
package com.ralnoro.solutions.casemgmt.web.action;

import com.ralnoro.solutions.casemgmt.domain.EntityType;
import com.ralnoro.solutions.casemgmt.web.util.ViewMode;
import com.ralnoro.solutions.casemgmt.web.util.WebUtil;
import com.ralnoro.solutions.casemgmt.web.util.WindowLayout;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * Opens an entity from a link: <code>objectType</code> (CASE, INCIDENT, ...), <code>key</code>,
 * <code>readOnly</code> and <code>popup</code>; redirects to the entity's page. An unknown type or
 * a missing key gives 404.
 */
public class ViewObjectAction extends Action {
	@Override
	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		EntityType type = EntityType.find(request.getParameter("objectType"));
		String key = StringUtils.trimToNull(request.getParameter("key"));
		// The key is trimmed first, and isNumeric accepts digits only, so keys such as "-5", "1.0"
		// or " " are answered with 404 like a missing key.
		if (type == null || key == null || !StringUtils.isNumeric(key)) {
			response.sendError(HttpServletResponse.SC_NOT_FOUND);
			return null;
		}
		// parseBoolean gives true only for "true" in any case; an absent or other value gives
		// false, so links default to EDITABLE in MAIN_DIALOG.
		ViewMode viewMode = Boolean.parseBoolean(request.getParameter("readOnly")) ? ViewMode.READ_ONLY : ViewMode.EDITABLE;
		WindowLayout layout = Boolean.parseBoolean(request.getParameter("popup")) ? WindowLayout.POPUP_WINDOW
				: WindowLayout.MAIN_DIALOG;
		// For objectType CASE, key 42 and readOnly=true, the query becomes key=42&viewMode= plus
		// READ_ONLY's string form; the digits-only key needs no URL encoding.
		response.sendRedirect(request.getContextPath() + "/" + WebUtil.getActionForEntityType(type) + "?key=" + key
				+ "&viewMode=" + viewMode + "&windowLayout=" + layout);
		// Null tells Struts the response is already complete (redirect or error), so no forward
		// follows.
		return null;
	}
}
