package com.ralnoro.solutions.casemgmt.util;

import org.apache.log4j.Logger;

/**
 * Log helpers.
 */
public final class LogUtil {

	private LogUtil() {
	}

	/**
	 * Logs the message as an error with the stack of the calling thread, to show where an unexpected
	 * state was reached.
	 */
	public static void logStackAsError(Logger logger, String message) {
		// The Throwable is never thrown. It only carries the stack at this call, so the log shows
		// who called.
		logger.error(message, new Throwable("Stack of thread " + Thread.currentThread().getName()));
	}

	/**
	 * Logs, at debug level, how long the named operation took between the two times (milliseconds).
	 */
	public static void logPerformance(Logger logger, String operation, long startTime, long endTime) {
		// Example: start 1000 and end 1250 give "<operation> took 250 ms".
		logger.debug(operation + " took " + (endTime - startTime) + " ms");
	}
}
