/* Stand-in for the platform's request context: the request being served and the message bundle of its locale. */
package com.ralnoro.fsd.shared;

import java.util.ResourceBundle;

import javax.servlet.http.HttpServletRequest;

public class RequestContext {

    private final HttpServletRequest request;
    private final ResourceBundle resourceBundle;

    public RequestContext(HttpServletRequest request, ResourceBundle resourceBundle) {
        this.request = request;
        this.resourceBundle = resourceBundle;
    }

    public HttpServletRequest getRequest() {
        return request;
    }

    public ResourceBundle getResourceBundle() {
        return resourceBundle;
    }
}
