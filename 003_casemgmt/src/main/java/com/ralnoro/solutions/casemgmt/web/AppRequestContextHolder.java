package com.ralnoro.solutions.casemgmt.web;

import com.ralnoro.fsd.shared.RequestContextHolder;

/**
 * Keeps the {@link AppRequestContext} of the current thread.
 */
public final class AppRequestContextHolder {

	private static final ThreadLocal<AppRequestContext> CONTEXT = new ThreadLocal<AppRequestContext>() {
		@Override
		protected AppRequestContext initialValue() {
			// Never null: a thread without a context gets an empty one.
			return new AppRequestContext();
		}
	};

	private AppRequestContextHolder() {
	}

	/**
	 * @return the context of the current thread, made on first use
	 */
	public static AppRequestContext getRequestContext() {
		return CONTEXT.get();
	}

	/**
	 * Forgets the current thread's request, when the thread is done serving it.
	 */
	public static void clear() {
		CONTEXT.remove();
		// Both contexts go, so a pooled thread carries nothing of this request into its next.
		RequestContextHolder.clear();
	}
}
