package com.ralnoro.solutions.casemgmt.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.springframework.security.authentication.AnonymousAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.context.SecurityContextHolder;

/**
 * The signed-in user, from the Spring Security context. A user's groups are the authorities
 * named GROUP_&lt;group name&gt;.
 */
public final class SecurityUtil {

	private static final String GROUP_PREFIX = "GROUP_";

	/** The largest number of names in one SQL IN list. */
	private static final int GROUP_LIST_SIZE = 1000;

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
	 * @return the names of the signed-in user's groups, sorted; empty when nobody is signed in
	 */
	public static Set<String> getCurrentUserGroups() {
		Authentication auth = getAuthentication();
		if (auth == null) {
			return Collections.emptySet();
		}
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
			if (list == null || list.size() == GROUP_LIST_SIZE) {
				list = new ArrayList<String>();
				lists.add(list);
			}
			list.add(group);
		}
		return lists;
	}

	private static Authentication getAuthentication() {
		Authentication auth = SecurityContextHolder.getContext().getAuthentication();
		if (auth == null || auth instanceof AnonymousAuthenticationToken || !auth.isAuthenticated()) {
			return null;
		}
		return auth;
	}
}
