/*
 * Hands out tickets for URLs and caches one ticket per service prefix, so that URLs under the same
 * service share a ticket. getTicketFor reuses a cached ticket when there is one. generateTicketFor
 * always asks the generator and replaces the cache entry. A URL whose service cannot be parsed
 * skips the cache in both paths.
 */
package com.ralnoro.solutions.casemgmt.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;

public class TicketManager
{
	private Map<String, String> ticketCache = new ConcurrentHashMap<String, String>();
	private TicketGenerator ticketGenerator;
	private static Logger LOGGER = Logger.getLogger(TicketManager.class);

	public TicketManager(TicketGenerator ticketGenerator)
	{
		this.ticketGenerator = ticketGenerator;
	}

	public String getTicketFor(String url)
	{
		String service = getService(url);
		if (null == service)
		{
			LOGGER.error(String.format("Failed to get service URL for URL \"%s\". Returned ticket will not be cached.", url));
			return ticketGenerator.generateTicketFor(url);
		}
		else
		{
			String ticket = ticketCache.get(service);
			
			if (LOGGER.isDebugEnabled())
			{
				if (ticket == null)
				{
					LOGGER.debug(String.format("No cached ticket for service %s, will generate a ticket for URL %s", service, url));
				}
				else
				{
					LOGGER.debug(String.format("Found cached ticket for service %s", service));
				}
			}
			

			// Null tickets are never stored, so null here means no ticket is cached and a new one
			// is generated.
			return ticket == null ? generateTicketFor(url, service) : ticket;
		}
	}

	public String generateTicketFor(String url)
	{
		String service = getService(url);

		if (null == service)
		{
			LOGGER.error(String.format("Failed to get service URL for URL \"%s\". Returned ticket will not be cached.", url));
			return ticketGenerator.generateTicketFor(url);
		}
		else
		{
			return generateTicketFor(url, service);
		}
	}

	/**
	 * Replaces the cached ticket for the service with a new one (a null ticket is not cached), then
	 * returns the cached value rather than the local variable.
	 */
	private String generateTicketFor(String url, String service)
	{
		String ticket = ticketGenerator.generateTicketFor(url);
		
		// A user signed in without single sign-on gets no ticket; there is nothing to cache then.
		if (ticket != null)
		{
			ticketCache.put(service, ticket);
		}
		
		if (LOGGER.isDebugEnabled())
		{		
			LOGGER.debug(String.format("Cached ticket for service %s", service));
			if (LOGGER.isTraceEnabled())
			{
				LOGGER.trace(String.format("Ticket cache: {size: %d, services: {%s}}", ticketCache.size(), ticketCache.keySet()));
			}
		}
		// If the generator returned null, this returns any earlier cached ticket for the service
		// instead of null.
		return ticketCache.get(service);
	}

	public String getService(String url)
	{
		return ServiceUrlParser.getService(url);
	}
}
