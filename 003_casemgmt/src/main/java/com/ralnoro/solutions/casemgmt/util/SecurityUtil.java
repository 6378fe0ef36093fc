package com.ralnoro.solutions.casemgmt.util;

import com.ralnoro.services.user.UserContextInterface;
import com.ralnoro.solutions.casemgmt.service.ServiceLocator;
import com.ralnoro.solutions.casemgmt.web.AppRequestContextHolder;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;
import org.springframework.security.authentication.AnonymousAuthenticationToken;
import org.springframework.security.cas.authentication.CasAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.context.SecurityContext;
import org.springframework.security.core.context.SecurityContextHolder;

/**
 * The signed-in user, from the Spring Security context. A user's groups are the authorities
 * named GROUP_&lt;group name&gt;; the other authorities are roles. The capabilities that groups and
 * roles grant are read from <code>capabilities.properties</code> on the class path: each key is an
 * authority (for example <code>GROUP_Ent Case Mgmt Users</code>), each value a comma-separated list
 * of {@link Capability} names.
 */
public final class SecurityUtil {

	private static final Logger logger = Logger.getLogger(SecurityUtil.class);

	/**
	 * The test is case-sensitive. "GROUP_Ent Case Mgmt Users" gives the group "Ent Case Mgmt
	 * Users".
	 */
	private static final String GROUP_PREFIX = "GROUP_";

	/** The largest number of names in one SQL IN list. */
	private static final int GROUP_LIST_SIZE = 1000;

	/** Class path resource granting capabilities to groups and roles. */
	public static final String CAPABILITIES_RESOURCE = "capabilities.properties";

	/** Session attribute holding the signed-in user's platform user context. */
	public static final String USER_CONTEXT_ATTRIBUTE = "sasUserContext_s";

	/**
	 * Loaded once, on first use, and kept while the class is loaded. Changes to the file are only
	 * seen after a restart.
	 */
	private static Properties capabilitiesByAuthority;

	private SecurityUtil() {
	}

	/**
	 * @return the id of the signed-in user, or null when nobody is signed in
	 */
	public static String getCurrentUserId() {
		Authentication auth = getAuthentication();
		return (auth == null ? null : auth.getName());
	}

	/**
	 * @return the id of the user signed in to the security context, or null
	 */
	public static String getUserID(SecurityContext securityContext) {
		Authentication auth = securityContext == null ? null : securityContext.getAuthentication();
		return (auth == null ? null : auth.getName());
	}

	public static SecurityContext getCurrentSecurityContext() {
		// Unlike the other methods here, this returns the context even for an anonymous or
		// unauthenticated user.
		return SecurityContextHolder.getContext();
	}

	/**
	 * @return the names of the signed-in user's groups, sorted; empty when nobody is signed in
	 */
	public static Set<String> getCurrentUserGroups() {
		Authentication auth = getAuthentication();
		if (auth == null) {
			return Collections.emptySet();
		}
		// A TreeSet sorts the names and drops duplicates, so the lists built from it come out the
		// same on every call.
		Set<String> groups = new TreeSet<String>();
		for (GrantedAuthority authority : auth.getAuthorities()) {
			String name = authority.getAuthority();
			if (name != null && name.startsWith(GROUP_PREFIX)) {
				groups.add(name.substring(GROUP_PREFIX.length()));
			}
		}
		return groups;
	}

	/**
	 * @return the signed-in user's groups in lists of at most 1000 names
	 */
	public static List<List<String>> getCurrentUserGroupsList() {
		List<List<String>> lists = new ArrayList<List<String>>();
		List<String> list = null;
		for (String group : getCurrentUserGroups()) {
			// A new list is begun when the last one is full. Example: 2500 groups give lists of
			// 1000, 1000 and 500. No groups give an empty outer list, with no empty inner list.
			if (list == null || list.size() == GROUP_LIST_SIZE) {
				list = new ArrayList<String>();
				lists.add(list);
			}
			list.add(group);
		}
		return lists;
	}

	/**
	 * @return the capabilities that the signed-in user's groups and roles grant; empty when nobody
	 *         is signed in
	 */
	public static Set<String> buildCurrentUserCapabilities() {
		Set<String> capabilities = new HashSet<String>();
		Authentication auth = getAuthentication();
		if (auth == null) {
			return capabilities;
		}
		Properties granted = getCapabilitiesByAuthority();
		for (GrantedAuthority authority : auth.getAuthorities()) {
			// Groups (with their GROUP_ prefix) and roles are looked up by their full authority
			// name, exactly and with case. The set merges capabilities granted more than once.
			String list = granted.getProperty(authority.getAuthority());
			if (list != null) {
				// Example: "Create_Case, Edit_Report,," gives Create_Case and Edit_Report; blank
				// entries are skipped. The names are not checked against Capability.
				for (String capability : list.split(",")) {
					if (capability.trim().length() > 0) {
						capabilities.add(capability.trim());
					}
				}
			}
		}
		return capabilities;
	}

	/**
	 * @return the signed-in user's capabilities in the named application: those of this application
	 *         for its own name; no other application grants capabilities here
	 */
	public static Set<String> getCurrentUserCapabilitiesInApplication(String applicationName) {
		if (ServiceLocator.getMetadataRepositoryService().getApplicationName().equals(applicationName)) {
			return buildCurrentUserCapabilities();
		}
		return new HashSet<String>();
	}

	/**
	 * The signed-in user's context on the platform's servers, started through the session service
	 * and kept in the user's HTTP session for the rest of the session. Outside a request a new
	 * context is started on each call.
	 * @return the context, or null when nobody is signed in
	 */
	public static UserContextInterface getCurrentUserContext() {
		String userId = getCurrentUserId();
		if (userId == null) {
			return null;
		}
		HttpServletRequest request = AppRequestContextHolder.getRequestContext().getRequest();
		// getSession(false) does not make a session. Without one, a new user context is started on
		// each call and nothing is stored.
		HttpSession session = request == null ? null : request.getSession(false);
		if (session == null) {
			return ServiceLocator.getJPSSessionService().newUserContext(userId);
		}
		// Locking the session object keeps two threads that share it from each starting and
		// storing a context.
		synchronized (session) {
			UserContextInterface userContext = (UserContextInterface) session.getAttribute(USER_CONTEXT_ATTRIBUTE);
			// The context is replaced when its name differs from the signed-in user, so a
			// different user on the same session never gets the earlier user's context.
			if (userContext == null || !userId.equals(userContext.getName())) {
				userContext = ServiceLocator.getJPSSessionService().newUserContext(userId);
				session.setAttribute(USER_CONTEXT_ATTRIBUTE, userContext);
			}
			return userContext;
		}
	}

	/**
	 * A proxy ticket of the single sign-on server for the URL, from the signed-in user's CAS
	 * authentication.
	 * @return the ticket, or null when the user did not sign in through CAS
	 */
	public static String generateProxyTicketFor(String url) {
		Authentication auth = getAuthentication();
		if (auth instanceof CasAuthenticationToken) {
			return ((CasAuthenticationToken) auth).getAssertion().getPrincipal().getProxyTicketFor(url);
		}
		// Logged on every call without CAS.
		logger.warn("No proxy ticket for " + url + ": the user did not sign in through CAS");
		return null;
	}

	/**
	 * @return the URL with the ticket as its "ticket" parameter; the URL as it is without a ticket
	 */
	public static String appendProxyTicketTo(String url, String ticket) {
		if (ticket == null) {
			return url;
		}
		try {
			// A URL without '?' gets "?ticket=", one with a query gets "&ticket=". Only the ticket
			// is URL-encoded.
			return url + (url.indexOf('?') < 0 ? "?" : "&") + "ticket=" + URLEncoder.encode(ticket, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			// Every JVM supports UTF-8, so this is not reached.
			throw new IllegalStateException(e);
		}
	}

	private static Authentication getAuthentication() {
		Authentication auth = SecurityContextHolder.getContext().getAuthentication();
		// Anonymous and unauthenticated tokens count as nobody signed in. Because of this, the
		// methods above give null or empty for them.
		if (auth == null || auth instanceof AnonymousAuthenticationToken || !auth.isAuthenticated()) {
			return null;
		}
		return auth;
	}

	/**
	 * The method is synchronized, so only the first caller loads the file and others wait for it.
	 * A missing or unreadable file throws on every call, so capability checks fail rather than
	 * grant nothing.
	 */
	private static synchronized Properties getCapabilitiesByAuthority() {
		if (capabilitiesByAuthority == null) {
			Properties properties = new Properties();
			// The name is resolved by SecurityUtil's class loader at the class path root.
			InputStream in = SecurityUtil.class.getClassLoader().getResourceAsStream(CAPABILITIES_RESOURCE);
			if (in == null) {
				throw new IllegalStateException(CAPABILITIES_RESOURCE + " is not on the class path");
			}
			try {
				try {
					properties.load(in);
				} finally {
					in.close();
				}
			} catch (IOException e) {
				throw new IllegalStateException("Cannot read " + CAPABILITIES_RESOURCE, e);
			}
			// This is assigned only after a full load, so a failed read leaves it null and the
			// next call tries again.
			capabilitiesByAuthority = properties;
		}
		return capabilitiesByAuthority;
	}
}
