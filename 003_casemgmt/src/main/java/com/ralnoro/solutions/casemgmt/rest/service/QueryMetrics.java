package com.ralnoro.solutions.casemgmt.rest.service;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * The time of each step of a piece of work (laps) and of the whole, written to a logger.
 */
public class QueryMetrics {
	/**
	 * Wall-clock milliseconds; the first lap is measured from construction, each later one from
	 * the previous lap.
	 */
	private final long start = System.currentTimeMillis();
	private long lastLap = start;
	private long end = -1;
	private final List<String> laps = new ArrayList<String>();

	/** Ends a step: the time since the last lap, under the step's name. */
	public void lapTime(String step) {
		long now = System.currentTimeMillis();
		laps.add(step + ": " + (now - lastLap) + " ms");
		lastLap = now;
	}

	/** Ends the whole work. */
	public void complete() {
		end = System.currentTimeMillis();
	}

	/** Logs the laps and the total at debug level. */
	public void logMetrics(Logger logger, String title) {
		// Laps are always collected; the text is only built at debug level.
		if (logger.isDebugEnabled()) {
			StringBuilder text = new StringBuilder(title);
			for (String lap : laps) {
				text.append("\n  ").append(lap);
			}
			// Before complete() the total runs up to the moment of logging.
			text.append("\n  total: ").append((end < 0 ? System.currentTimeMillis() : end) - start).append(" ms");
			logger.debug(text);
		}
	}
}
