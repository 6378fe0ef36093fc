/*
 * Builds the start page by setting up the main menu on the request, then forwarding to the
 * main-dialog layout.
 */
package com.ralnoro.solutions.casemgmt.web.action;

import com.ralnoro.solutions.casemgmt.web.util.WebUtil;
import com.ralnoro.solutions.casemgmt.web.util.WindowLayout;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * The application's start page, with the main menu.
 */
public class WelcomeAction extends Action {
	@Override
	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		WebUtil.showMainMenu(request);
		// The layout is fixed here, unlike NoAccessAction, which reads it from the request;
		// whatever showMainMenu sets must be in place before the layout page renders.
		return WindowLayout.MAIN_DIALOG.forwardToLayout(mapping, request);
	}
}
