/*
 * Stand-in for the platform's URL generator: every application runs on this machine, under the
 * server URL (for example http://localhost:8080) and its own context path. Internal and external
 * URLs are therefore the same.
 */
package com.ralnoro.svcs.config.client;

import java.util.HashMap;
import java.util.Map;

public class UrlGenerator implements UrlGeneratorInterface {

    private final String serverUrl;
    private final Map<String, String> contextPaths;

    /**
     * @param serverUrl scheme, host and port, without a trailing slash
     * @param contextPaths application name to context path (e.g. "/SASEntCaseManagement")
     */
    public UrlGenerator(String serverUrl, Map<String, String> contextPaths) {
        this.serverUrl = serverUrl;
        this.contextPaths = new HashMap<String, String>(contextPaths);
    }

    @Override
    public String generateUrl(String application, String path, String query) {
        return generateExternalUrl(application, path, query);
    }

    /** The root URL, then "/" and the path when there is one, then "?" and the query when there is one. */
    @Override
    public String generateExternalUrl(String application, String path, String query) {
        StringBuilder url = new StringBuilder(getRootExternalUrl(application));
        if (path != null && path.length() > 0) {
            if (!path.startsWith("/")) {
                url.append('/');
            }
            url.append(path);
        }
        if (query != null && query.length() > 0) {
            url.append('?').append(query);
        }
        return url.toString();
    }

    /** The server URL and the application's context path, without a trailing slash. */
    @Override
    public String getRootExternalUrl(String application) {
        String contextPath = contextPaths.get(application);
        if (contextPath == null) {
            throw new IllegalArgumentException("No URL is configured for the application '" + application + "'");
        }
        return serverUrl + contextPath;
    }
}
