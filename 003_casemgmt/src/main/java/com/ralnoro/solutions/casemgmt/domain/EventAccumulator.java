package com.ralnoro.solutions.casemgmt.domain;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Collects the events of the request that the current thread serves, so that they are sent out
 * together. Sending writes each event to the notification log.
 */
public class EventAccumulator {

	private static final Logger NOTIFICATION_LOGGER = Logger.getLogger("com.ralnoro.solutions.casemgmt.events");

	/**
	 * The accumulator stays with the thread until set to null, so a pooled thread carries it into
	 * its next request unless removed.
	 */
	private static final ThreadLocal<EventAccumulator> CURRENT = new ThreadLocal<EventAccumulator>();

	private final List<EntityEvent> events = new ArrayList<EntityEvent>();

	/**
	 * @return the accumulator of the current thread, or null when none was set
	 */
	public static EventAccumulator getAccumulator() {
		return CURRENT.get();
	}

	/**
	 * Sets the accumulator of the current thread; null removes it.
	 */
	public static void setAccumulator(EventAccumulator accumulator) {
		if (accumulator == null) {
			CURRENT.remove();
		} else {
			CURRENT.set(accumulator);
		}
	}

	public void addEvent(EntityEvent event) {
		events.add(event);
	}

	/**
	 * Sends the collected events, in the order they came, and forgets them.
	 */
	public void sendAllEvents() {
		for (EntityEvent event : events) {
			// Only logs each event; nothing here calls saveEvent.
			NOTIFICATION_LOGGER.info(event);
		}
		// Cleared after logging, so a second call sends nothing. If logging throws, the events
		// stay.
		events.clear();
	}
}
