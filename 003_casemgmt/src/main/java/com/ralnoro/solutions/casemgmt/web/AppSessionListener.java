package com.ralnoro.solutions.casemgmt.web;

import com.ralnoro.solutions.casemgmt.util.AppSessionContext;
import com.ralnoro.solutions.casemgmt.util.AppSessionContextHolder;

import javax.servlet.http.HttpSessionEvent;
import javax.servlet.http.HttpSessionListener;

/**
 * When a session ends (sign-off or time-out), releases the locks of the entities on its breadcrumb
 * trail ({@link AppSessionContext#removeSessionLocksForUser(String)}); the user's locks of other
 * sessions stay.
 */
public class AppSessionListener implements HttpSessionListener {

	public void sessionCreated(HttpSessionEvent event) {
	}

	public void sessionDestroyed(HttpSessionEvent event) {
		// Read first, to know whether this thread had a context of its own.
		AppSessionContext current = AppSessionContextHolder.getAppSessionContext();
		AppSessionContext context = AppSessionContextHolder.getAppSessionContext(event.getSession());
		try {
			// Without a user context nothing is released.
			if (context != null && context.getUserContext() != null) {
				context.removeSessionLocksForUser(context.getUserContext().getName());
			}
		} finally {
			// a session timed out is ended on a thread of its own, which keeps no context
			if (current == null) {
				// Cleared only when the thread had no context on entry, so a sign-off on a request
				// thread keeps that request's context.
				AppSessionContextHolder.clear();
			}
		}
	}
}
