package com.ralnoro.solutions.casemgmt.util;

import javax.servlet.http.HttpSession;

/**
 * Keeps each HTTP session's {@link AppSessionContext} in the session (under
 * {@link AppSessionContext#NAME}) and the one of the session being served on the current thread.
 */
public final class AppSessionContextHolder {

	/**
	 * Server threads serve request after request. The value stays until clear(), so clear it when
	 * a request ends, or the next request on the thread sees this session's context.
	 */
	private static final ThreadLocal<AppSessionContext> CURRENT = new ThreadLocal<AppSessionContext>();

	private AppSessionContextHolder() {
	}

	/**
	 * @return the context of the session that the current thread serves, or null
	 */
	public static AppSessionContext getAppSessionContext() {
		return CURRENT.get();
	}

	/**
	 * @return the session's context, or null when it has none yet; the context becomes the current
	 *         thread's
	 */
	public static AppSessionContext getAppSessionContext(HttpSession session) {
		AppSessionContext context = (AppSessionContext) session.getAttribute(AppSessionContext.NAME);
		// The value is set even when null, so a session without a context replaces what the thread
		// held before.
		CURRENT.set(context);
		return context;
	}

	/**
	 * Stores the context in the session and makes it the current thread's.
	 */
	public static void setAppSessionContext(AppSessionContext context, HttpSession session) {
		session.setAttribute(AppSessionContext.NAME, context);
		CURRENT.set(context);
	}

	/**
	 * Forgets the current thread's context (the session keeps it).
	 */
	public static void clear() {
		CURRENT.remove();
	}
}
