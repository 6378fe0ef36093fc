/* Stand-in for the platform's client application name holder: the name of the application serving the current thread. */
package com.ralnoro.framework.commons.holders;

public final class ClientApplicationNameHolder {

    private static final ThreadLocal<String> NAME = new ThreadLocal<String>();

    private ClientApplicationNameHolder() {
    }

    public static void set(String applicationName) {
        NAME.set(applicationName);
    }

    /** The name set for this thread, or null. */
    public static String get() {
        return NAME.get();
    }

    public static void clear() {
        NAME.remove();
    }
}
