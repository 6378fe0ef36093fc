/*
 * Defines how a ticket string is produced for a given URL.
 */
package com.ralnoro.solutions.casemgmt.util;

public interface TicketGenerator
{
	public String generateTicketFor(String url);
}
