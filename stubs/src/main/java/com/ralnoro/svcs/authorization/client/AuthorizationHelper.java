/* Stand-in for the platform's authorization client: reads the user's groups, roles and privileges from the Spring Security context of the sign-in stand-in. */
package com.ralnoro.svcs.authorization.client;

import java.util.ArrayList;
import java.util.List;

import org.springframework.security.core.Authentication;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.context.SecurityContext;

public class AuthorizationHelper {

	private static final String GROUP_PREFIX = "GROUP_";

	private static final String PRIVILEGE_PREFIX = "PRIV_";

	/**
	 * @param authorizationService the platform's authorization service; the stand-in needs none,
	 *        since the groups are the GROUP_ authorities of the signed-in user
	 */
	public AuthorizationHelper(Object authorizationService) {
	}

	/** The GROUP_ authorities of the context's authentication; empty when nobody is signed in. */
	public List<GrantedAuthority> getGroupsForContext(SecurityContext context) {
		return authorities(context, GROUP_PREFIX);
	}

	/** The PRIV_ authorities of the context's authentication; empty when nobody is signed in. */
	public List<GrantedAuthority> getPrivilegesForContext(SecurityContext context) {
		return authorities(context, PRIVILEGE_PREFIX);
	}

	/** The other authorities (neither groups nor privileges) of the context's authentication; empty when nobody is signed in. */
	public List<GrantedAuthority> getRolesForContext(SecurityContext context) {
		return authorities(context, null);
	}

	/** The authorities with the prefix, or (prefix null) those with neither prefix. */
	private List<GrantedAuthority> authorities(SecurityContext context, String prefix) {
		List<GrantedAuthority> result = new ArrayList<GrantedAuthority>();
		Authentication authentication = context == null ? null : context.getAuthentication();
		if (authentication == null) {
			return result;
		}
		for (GrantedAuthority authority : authentication.getAuthorities()) {
			String name = authority.getAuthority();
			boolean group = name != null && name.startsWith(GROUP_PREFIX);
			boolean privilege = name != null && name.startsWith(PRIVILEGE_PREFIX);
			if (name != null && (prefix == null ? !group && !privilege : name.startsWith(prefix))) {
				result.add(authority);
			}
		}
		return result;
	}
}
