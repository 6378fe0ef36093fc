package com.ralnoro.solutions.casemgmt.index;

/**
 * The search-index requests of the current request, kept per thread from the start of the request
 * to its end.
 */
public class IndexRequestQueue {
	private static final ThreadLocal<IndexRequestQueue> QUEUE = new ThreadLocal<IndexRequestQueue>();

	public static void set(IndexRequestQueue queue) {
		QUEUE.set(queue);
	}

	public static void clear() {
		QUEUE.remove();
	}
}
