/*
 * Stand-in for the platform's error page action: puts the URL the user can go on to (by default
 * the web application's start page) in the request attribute "redirectUrl" and shows the page
 * mapped to the forward "success".
 */
package com.ralnoro.svcs.webapp.actions;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class ErrorAction extends Action {

    /** Request attribute holding the URL the error page links to. */
    public static final String REDIRECT_URL_ATTRIBUTE = "redirectUrl";

    @Override
    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request,
            HttpServletResponse response) throws Exception {
        request.setAttribute(REDIRECT_URL_ATTRIBUTE, getRedirectUrl(request));
        return mapping.findForward("success");
    }

    /** The URL the error page links to. */
    protected String getRedirectUrl(HttpServletRequest request) {
        return request.getContextPath() + "/";
    }
}
