/* Stand-in for the platform's component property manager: request-scoped properties of the page components, such as the URL the page refreshes to. */
package com.ralnoro.servlet.util;

import javax.servlet.http.HttpServletRequest;

public class ComponentPropertyManager {

    /** Request attribute that holds the manager of the request. */
    public static final String ATTRIBUTE_NAME = ComponentPropertyManager.class.getName();

    private String refreshURL;

    /** The manager of this request, made on first use; null without a request. */
    public static ComponentPropertyManager getInstance(HttpServletRequest request) {
        if (request == null) {
            return null;
        }
        ComponentPropertyManager manager = (ComponentPropertyManager) request.getAttribute(ATTRIBUTE_NAME);
        if (manager == null) {
            manager = new ComponentPropertyManager();
            request.setAttribute(ATTRIBUTE_NAME, manager);
        }
        return manager;
    }

    public String getRefreshURL() {
        return refreshURL;
    }

    public void setRefreshURL(String refreshURL) {
        this.refreshURL = refreshURL;
    }
}
