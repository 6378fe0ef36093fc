/* Stand-in for the screen framework: the date format cache of the current thread, set and cleared around each request. */
package com.ralnoro.solutions.cpb.web.util;

public final class DateFormatCacheHolder {
	private static final ThreadLocal<DateFormatCache> CACHE = new ThreadLocal<DateFormatCache>();

	private DateFormatCacheHolder() {
	}

	public static void set(DateFormatCache cache) {
		CACHE.set(cache);
	}

	/** The thread's cache, or null outside a request. */
	public static DateFormatCache get() {
		return CACHE.get();
	}

	public static void clear() {
		CACHE.remove();
	}
}
