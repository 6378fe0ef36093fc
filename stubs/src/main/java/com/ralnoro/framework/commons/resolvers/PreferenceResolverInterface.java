/* Stand-in for the platform's preference resolver: the source of the current user's preferences (the application reads none of them directly). */
package com.ralnoro.framework.commons.resolvers;

public interface PreferenceResolverInterface {
}
