/*
 * Checks that TicketManager asks its issuing function again on every request for a URL that names
 * no service, counting the calls made.
 */
package com.ralnoro.solutions.casemgmt.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

public class TicketManagerTest
{
	private final AtomicInteger issued = new AtomicInteger();
	private final TicketManager manager = new TicketManager(url -> "ST-" + issued.incrementAndGet());

	@Test
	public void urlWithoutServiceGetsAFreshUncachedTicketEachTime()
	{
		assertNotEquals(manager.getTicketFor("not a url"), manager.getTicketFor("not a url"));
		// Two calls issuing two tickets shows nothing was cached.
		assertEquals(2, issued.get());
	}
}
