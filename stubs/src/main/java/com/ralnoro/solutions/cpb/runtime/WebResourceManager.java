/* Stand-in for the screen framework: the per-session store of UI contexts and other resources, kept by id. */
package com.ralnoro.solutions.cpb.runtime;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.http.HttpSession;

public class WebResourceManager {
	private static final String SESSION_KEY = WebResourceManager.class.getName();

	/** With auto-expiry on, only this many UI contexts are kept; the oldest go first. */
	private static final int MAX_AUTO_EXPIRING_CONTEXTS = 20;

	private final Map<String, Object> resources = new LinkedHashMap<String, Object>();

	private boolean autoExpireUIContexts = true;

	public static WebResourceManager getWebResourceManagerIfExists(HttpSession session) {
		return (WebResourceManager) session.getAttribute(SESSION_KEY);
	}

	public static WebResourceManager getWebResourceManager(HttpSession session) {
		synchronized (session) {
			WebResourceManager manager = getWebResourceManagerIfExists(session);
			if (manager == null) {
				manager = new WebResourceManager();
				session.setAttribute(SESSION_KEY, manager);
			}
			return manager;
		}
	}

	public synchronized void registerResource(String id, Object resource) {
		resources.remove(id);
		resources.put(id, resource);
		if (autoExpireUIContexts) {
			int contexts = 0;
			for (Object value : resources.values()) {
				if (value instanceof UIContext) {
					contexts++;
				}
			}
			for (Iterator<Object> it = resources.values().iterator(); it.hasNext() && contexts > MAX_AUTO_EXPIRING_CONTEXTS;) {
				if (it.next() instanceof UIContext) {
					it.remove();
					contexts--;
				}
			}
		}
	}

	public synchronized Object getResource(String id) {
		return id == null ? null : resources.get(id);
	}

	public synchronized void unregisterResource(String id) {
		resources.remove(id);
	}

	public synchronized void setAutoExpireUIContexts(boolean autoExpireUIContexts) {
		this.autoExpireUIContexts = autoExpireUIContexts;
	}
}
