/* Stand-in for the platform's request context holder: keeps the request context of the current thread. */
package com.ralnoro.fsd.shared;

public final class RequestContextHolder {

    private static final ThreadLocal<RequestContext> CONTEXT = new ThreadLocal<RequestContext>();

    private RequestContextHolder() {
    }

    /** The context set for this thread, or null. */
    public static RequestContext getRequestContext() {
        return CONTEXT.get();
    }

    public static void setRequestContext(RequestContext requestContext) {
        CONTEXT.set(requestContext);
    }

    public static void clear() {
        CONTEXT.remove();
    }
}
