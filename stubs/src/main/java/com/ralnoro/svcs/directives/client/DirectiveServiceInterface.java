/* Stand-in for the platform's directive service client: finds the directives (named links to installed features) of the installation. */
package com.ralnoro.svcs.directives.client;

import java.util.List;

public interface DirectiveServiceInterface {

    /** The directives of that name; empty when the feature is not installed. */
    @SuppressWarnings("rawtypes")
    List find(String directiveName);
}
