/*
 * Builds the response for the error page. It turns off browser and proxy caching and shows the
 * main menu unless the request asks for a modal dialog layout. It then loads messages carried over
 * a redirect and hands off to the inherited error action. The overridden redirect URL comes from
 * the service locator's URL generator.
 */
package com.ralnoro.solutions.casemgmt.web.action;

import com.ralnoro.solutions.casemgmt.service.ServiceLocator;
import com.ralnoro.solutions.casemgmt.web.util.WebUtil;
import com.ralnoro.solutions.casemgmt.web.util.WindowLayout;
import com.ralnoro.solutions.cpb.messages.Messages;
import com.ralnoro.svcs.config.client.UrlGeneratorInterface;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class ErrorAction extends com.ralnoro.svcs.webapp.actions.ErrorAction {

	@Override
	public ActionForward execute(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response)
			throws Exception {

        // The past Expires date and the no-cache headers keep a stale error page from being served
        // again on back or refresh.
        response.setHeader("Expires", "Sat, 1 May 1990 12:00:00 GMT");
        response.setHeader("Cache-Control", "no-store, no-cache, must-revalidate");
        response.addHeader("Cache-Control", "post-check=0, pre-check=0");
        response.setHeader("Pragma", "no-cache");
        // Modal dialog is the fallback, so a layout that cannot be read leaves the menu hidden
        // instead of failing the error page.
        WindowLayout windowLayout = WindowLayout.MODAL_DIALOG;
        try {
        	windowLayout = WindowLayout.getWindowLayout(request);
        } catch (Exception e) {
        	Logger.getLogger(ErrorAction.class).error(e);
        }
        
    	if (WindowLayout.MODAL_DIALOG != windowLayout) {
			WebUtil.showMainMenu(request);
    	}
		// Messages carried over the redirect are read before delegating, so the inherited action
		// has them in the request.
		Messages.getMessagesFromRedirect(request);
		return super.execute(mapping, form, request, response);
	}
	
	/**
	 * The URL is built from a fixed application name with both other arguments empty.
	 */
	protected String getRedirectUrl(HttpServletRequest request) {
		UrlGeneratorInterface ugi = ServiceLocator.getUrlGenerator();
		return ugi.generateUrl("Logon Manager 9.4", "", "");
	}
}
