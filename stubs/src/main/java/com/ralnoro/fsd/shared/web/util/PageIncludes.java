/* Stand-in for the platform's page includes: the request-scoped list of the scripts and message keys that a page's server code names. */
package com.ralnoro.fsd.shared.web.util;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

public class PageIncludes {

    /** Request attribute that holds the page includes of the request. */
    public static final String ATTRIBUTE_NAME = PageIncludes.class.getName();

    private final Set<String> javaScripts = new LinkedHashSet<String>();
    private final Set<String> properties = new LinkedHashSet<String>();

    /** Returns the page includes of this request, made on first use. */
    public static PageIncludes getPageIncludes(HttpServletRequest request) {
        PageIncludes pageIncludes = (PageIncludes) request.getAttribute(ATTRIBUTE_NAME);
        if (pageIncludes == null) {
            pageIncludes = new PageIncludes();
            request.setAttribute(ATTRIBUTE_NAME, pageIncludes);
        }
        return pageIncludes;
    }

    /** Adds a script path (relative to the web application); each path is written once, in the order first added. */
    public void includeJavaScript(String path) {
        javaScripts.add(path);
    }

    /** Adds a message key whose text the page scripts read. */
    public void includeProperty(String key) {
        properties.add(key);
    }

    public Set<String> getJavaScripts() {
        return Collections.unmodifiableSet(javaScripts);
    }

    public Set<String> getProperties() {
        return Collections.unmodifiableSet(properties);
    }
}
