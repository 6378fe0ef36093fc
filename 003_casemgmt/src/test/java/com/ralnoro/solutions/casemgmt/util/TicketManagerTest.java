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
	public void oneTicketIsCachedPerServiceAndReusedForItsUrls()
	{
		String first = manager.getTicketFor("https://host.example:8443/Logon/login?x=1");
		String second = manager.getTicketFor("https://host.example:8443/Logon/other");

		assertEquals("ST-1", first);
		assertEquals(first, second);
		assertEquals(1, issued.get());
	}

	@Test
	public void generateTicketForReplacesTheCachedTicket()
	{
		manager.getTicketFor("http://host.example/Workflow/a");
		String forced = manager.generateTicketFor("http://host.example/Workflow/b");

		assertEquals("ST-2", forced);
		assertEquals(forced, manager.getTicketFor("http://host.example/Workflow/c"));
	}

	@Test
	public void urlWithoutServiceGetsAFreshUncachedTicketEachTime()
	{
		assertNotEquals(manager.getTicketFor("not a url"), manager.getTicketFor("not a url"));
		assertEquals(2, issued.get());
	}
}
