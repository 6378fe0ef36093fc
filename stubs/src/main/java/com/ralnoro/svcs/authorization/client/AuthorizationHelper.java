/* Stand-in for the platform's authorization client: reads the user's groups and roles from the Spring Security context of the sign-in stand-in. */
package com.ralnoro.svcs.authorization.client;

import java.util.ArrayList;
import java.util.List;

import org.springframework.security.core.Authentication;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.context.SecurityContext;

public class AuthorizationHelper {

	private static final String GROUP_PREFIX = "GROUP_";

	/**
	 * @param authorizationService the platform's authorization service; the stand-in needs none,
	 *        since the groups are the GROUP_ authorities of the signed-in user
	 */
	public AuthorizationHelper(Object authorizationService) {
	}

	/** The GROUP_ authorities of the context's authentication; empty when nobody is signed in. */
	public List<GrantedAuthority> getGroupsForContext(SecurityContext context) {
		return authorities(context, true);
	}

	/** The other authorities of the context's authentication; empty when nobody is signed in. */
	public List<GrantedAuthority> getRolesForContext(SecurityContext context) {
		return authorities(context, false);
	}

	private List<GrantedAuthority> authorities(SecurityContext context, boolean groups) {
		List<GrantedAuthority> result = new ArrayList<GrantedAuthority>();
		Authentication authentication = context == null ? null : context.getAuthentication();
		if (authentication == null) {
			return result;
		}
		for (GrantedAuthority authority : authentication.getAuthorities()) {
			String name = authority.getAuthority();
			if (name != null && name.startsWith(GROUP_PREFIX) == groups) {
				result.add(authority);
			}
		}
		return result;
	}
}
