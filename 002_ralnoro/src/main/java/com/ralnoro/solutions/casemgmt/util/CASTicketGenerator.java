/*
 * Supplies tickets by passing each URL to SecurityUtil's proxy-ticket generation.
 */
package com.ralnoro.solutions.casemgmt.util;

public class CASTicketGenerator implements TicketGenerator
{
	@Override
	public String generateTicketFor(String url)
	{
		return SecurityUtil.generateProxyTicketFor(url);
	}
}
