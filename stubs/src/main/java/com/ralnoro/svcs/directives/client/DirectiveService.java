/* Stand-in for the platform's directive service: holds the directives it is given, each a name and the URL it leads to. */
package com.ralnoro.svcs.directives.client;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DirectiveService implements DirectiveServiceInterface {

    private final Map<String, String> directives;

    /** @param directives directive name to URL */
    public DirectiveService(Map<String, String> directives) {
        this.directives = new HashMap<String, String>(directives);
    }

    /** The URL of the directive of that name, as a one-item list, or an empty list. */
    @Override
    public synchronized List<String> find(String directiveName) {
        List<String> found = new ArrayList<String>();
        String url = directives.get(directiveName);
        if (url != null) {
            found.add(url);
        }
        return found;
    }

    /** Installs the directive of that name with its URL, or removes it when the URL is null. */
    public synchronized void put(String directiveName, String url) {
        if (url == null) {
            directives.remove(directiveName);
        } else {
            directives.put(directiveName, url);
        }
    }
}
