package com.ralnoro.solutions.casemgmt.cpb.function.support;

import com.ralnoro.solutions.casemgmt.util.AppSessionContextHolder;
import com.ralnoro.solutions.casemgmt.util.CASTicketGenerator;
import com.ralnoro.solutions.casemgmt.util.SecurityUtil;
import com.ralnoro.solutions.casemgmt.util.TicketManager;

import javax.servlet.http.HttpSession;

import org.apache.http.client.CookieStore;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.log4j.Logger;

/**
 * Utility methods for Https data loaders.
 */
public class HttpDataLoaderUtil {

	private static final String HTTP_DATALOADER_COOKIE_STORE = "HTTP_DATALOADER_COOKIES";
	private static final String HTTP_DATALOADER_TICKET_MANAGER = "HTTP_DATALOADER_TICKET_MANAGER";
	private static final Logger LOGGER = Logger.getLogger(HttpDataLoaderUtil.class);

	/**
	 * Get the cookie store for the session being used for the Http Dataloader.
	 *
	 * @return cookie store
	 */
	public static CookieStore getSessionCookieStore() {
		CookieStore cookieStore;
		HttpSession session = AppSessionContextHolder.getAppSessionContext().getSession();
		// The session lock makes the check and create one step, so concurrent requests in a
		// session share one cookie store.
		synchronized (session) {
			cookieStore = (CookieStore) session.getAttribute(HTTP_DATALOADER_COOKIE_STORE);
			if (cookieStore == null) {
				LOGGER.info(String.format("Creating new cookie store in session %s)", session.getId()));
				cookieStore = new BasicCookieStore();
				session.setAttribute(HTTP_DATALOADER_COOKIE_STORE, cookieStore);
			}
		}
		return cookieStore;
	}

	/**
	 * Generate a new proxy ticket for an Https Data Loader
	 *
	 * @param url URL to which proxy ticket applies
	 * @return new proxy ticket
	 */
	public static String generateSessionProxyTicket(String url) {
		HttpSession session = AppSessionContextHolder.getAppSessionContext().getSession();
		String ticket;
		// The ticket is generated while holding the session lock, which keeps ticket creation
		// serialized per session.
		synchronized (session) {
			TicketManager ticketManager = getTicketManager(session);
			ticket = ticketManager.generateTicketFor(url);
			LOGGER.info(String.format("Generated session proxy ticket from TicketManager for url %s in session %s", url, session.getId()));
		}

		return ticket;
	}

	/**
	 * Retrieve entry from TicketManager instance. If the entry is not found, generate
	 * one.
	 *
	 * @param url URL to which proxy ticket applies
	 * @return URL with the proxy ticket appended
	 */
	public static String getUrlWithSessionProxyTicket(String url) {
		HttpSession session = AppSessionContextHolder.getAppSessionContext().getSession();
		String ticket;
		// generateSessionProxyTicket locks the same session again; Java monitors are reentrant, so
		// this does not deadlock.
		synchronized (session) {
			TicketManager ticketManager = getTicketManager(session);
			ticket = ticketManager.getTicketFor(url);
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug(String.format("Retrieved session proxy ticket from TicketManager for url %s in session %s", url, session.getId()));
			}
			// A new ticket is generated only when the manager has none stored for this URL.
			if (ticket == null) {
				ticket = generateSessionProxyTicket(url);
			}
		}

		return SecurityUtil.appendProxyTicketTo(url, ticket);
	}

	/**
	 * Retrieve the ticket manager for the session. Create new one if it does not exist.
	 *
	 * @param session Http session
	 * @return TicketManager instance
	 */
	private static TicketManager getTicketManager(HttpSession session) {
		// Callers already hold this lock; it is taken again so the method stays correct if called
		// on its own.
		synchronized (session) {
			TicketManager ticketManager = (TicketManager) session.getAttribute(HTTP_DATALOADER_TICKET_MANAGER);
			if (ticketManager == null) {
				ticketManager = new TicketManager(new CASTicketGenerator());
				session.setAttribute(HTTP_DATALOADER_TICKET_MANAGER, ticketManager);
			}
			return ticketManager;
		}
	}
}
