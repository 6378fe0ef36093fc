package com.ralnoro.solutions.casemgmt.web.action;

import com.ralnoro.solutions.casemgmt.i18n.AppProperties;
import com.ralnoro.solutions.casemgmt.web.util.WindowLayout;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * The page telling a user why he may not go on: the <code>command</code> names the reason
 * (startupError, notAuthorized, noVisibleMenu, notCapable); the text is
 * <code>noAccess.&lt;command&gt;.txt</code>. The answer has the status 403.
 */
public class NoAccessAction extends Action {
	@Override
	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		String command = request.getParameter("command");
		// Without a command the key is noAccess.null.txt; a command without its own text gets
		// noAccess.txt.
		String key = "noAccess." + command + ".txt";
		request.setAttribute("noAccessMessage",
				AppProperties.hasProperty(key) ? AppProperties.getProperty(key) : AppProperties.getProperty("noAccess.txt"));
		// Set before the forward, so the page goes out with 403.
		response.setStatus(HttpServletResponse.SC_FORBIDDEN);
		// The page keeps the window layout of the request.
		return WindowLayout.getWindowLayout(request).forwardToLayout(mapping, request);
	}
}
