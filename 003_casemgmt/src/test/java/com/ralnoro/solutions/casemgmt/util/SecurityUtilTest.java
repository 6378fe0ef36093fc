package com.ralnoro.solutions.casemgmt.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.ralnoro.services.user.UserContextInterface;
import com.ralnoro.solutions.casemgmt.service.ServiceLocator;
import com.ralnoro.solutions.casemgmt.web.AppRequestContextHolder;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.authority.AuthorityUtils;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.junit4.SpringJUnit4ClassRunner;

/**
 * The signed-in user's groups, capabilities and platform context, through the web application's
 * Spring context.
 */
@RunWith(SpringJUnit4ClassRunner.class)
@ContextConfiguration(locations = "classpath*:spring/*-context.xml")
public class SecurityUtilTest {

	@After
	public void signOut() {
		// The authentication is thread-bound, so without this the last signIn of one test would
		// still be signed in when the next test starts on the same thread.
		SecurityContextHolder.clearContext();
		// Drops the request and session bound by theUsersPlatformContextIsKeptInItsSession, so
		// later tests do not reach that session's stored user context.
		AppRequestContextHolder.clear();
	}

	@Test
	public void capabilitiesAreThoseTheUsersGroupsAndRolesGrant() throws Exception {
		Properties granted = new Properties();
		// Each key is a full authority name, such as "GROUP_Ent Case Mgmt Users", and each value
		// is a comma-separated list of capability names.
		InputStream in = getClass().getClassLoader().getResourceAsStream("capabilities.properties");
		granted.load(in);
		in.close();
		// ROLE_Unlisted is signed in but left out of the expected set below, so the assertion
		// requires that authority to add no capability.
		signIn("caseuser", "GROUP_Ent Case Mgmt Users", "GROUP_Ent Case Mgmt Supervisors", "ROLE_Unlisted");

		Set<String> expected = new HashSet<String>();
		for (String authority : Arrays.asList("GROUP_Ent Case Mgmt Users", "GROUP_Ent Case Mgmt Supervisors")) {
			// getProperty returns null for a key that is absent, so both groups must be in the
			// file or this line throws. Trimming turns "A, B" into "A" and "B".
			for (String capability : granted.getProperty(authority).split(",")) {
				expected.add(capability.trim());
			}
		}
		// The expected value is the union of both groups' capabilities, and a capability granted
		// by both groups appears once in the set.
		assertEquals(expected, SecurityUtil.buildCurrentUserCapabilities());
		assertTrue(Capability.Reassign_Any_Case.isCurrentUserCapable());
		assertEquals(expected, SecurityUtil.getCurrentUserCapabilitiesInApplication(
				ServiceLocator.getMetadataRepositoryService().getApplicationName()));
		// Capabilities are scoped to the application named by the metadata repository, so any
		// other application name yields an empty set.
		assertTrue(SecurityUtil.getCurrentUserCapabilitiesInApplication("Other App 1.0").isEmpty());

		signIn("caseuser", "GROUP_Ent Case Mgmt Users");
		// This is a substring test on the raw property text, so it also matches any longer
		// capability name that contains Reassign_Any_Case.
		assertEquals(granted.getProperty("GROUP_Ent Case Mgmt Users").contains("Reassign_Any_Case"),
				Capability.Reassign_Any_Case.isCurrentUserCapable());
		assertTrue(Capability.Reassign_My_Case.isCurrentUserCapable());

		signIn("outsider", "GROUP_Other Users");
		assertTrue(SecurityUtil.buildCurrentUserCapabilities().isEmpty());
		// With no authentication at all, every capability check is false and the user id is null.
		SecurityContextHolder.clearContext();
		assertFalse(Capability.Create_Case.isCurrentUserCapable());
		assertNull(SecurityUtil.getCurrentUserId());
	}

	@Test
	public void groupsAreTheGroupAuthoritiesInListsOfAtMostAThousand() {
		List<String> authorities = new ArrayList<String>();
		// 1001 groups are one more than a list holds, so the lists must split into 1000 and 1.
		for (int i = 0; i < 1001; i++) {
			authorities.add("GROUP_g" + i);
		}
		authorities.add("ROLE_r");
		signIn("caseuser", authorities.toArray(new String[0]));

		// The "GROUP_" prefix is stripped ("GROUP_g1000" becomes "g1000") and ROLE_r is not a
		// group, so 1001 groups remain.
		assertEquals(1001, SecurityUtil.getCurrentUserGroups().size());
		assertTrue(SecurityUtil.getCurrentUserGroups().contains("g1000"));
		List<List<String>> lists = SecurityUtil.getCurrentUserGroupsList();
		assertEquals(2, lists.size());
		assertEquals(1000, lists.get(0).size());
		assertEquals("caseuser", SecurityUtil.getUserID(SecurityUtil.getCurrentSecurityContext()));
	}

	@Test
	public void theUsersPlatformContextIsKeptInItsSession() {
		MockHttpServletRequest request = new MockHttpServletRequest();
		// The session must exist before initialize, because the user context is stored in it under
		// USER_CONTEXT_ATTRIBUTE.
		request.getSession(true);
		AppRequestContextHolder.getRequestContext().initialize(request, new MockHttpServletResponse());
		signIn("caseuser", "GROUP_Ent Case Mgmt Users");

		UserContextInterface userContext = SecurityUtil.getCurrentUserContext();
		assertEquals("caseuser", userContext.getName());
		// A second call returns the same object from the session instead of building a new one.
		assertSame(userContext, SecurityUtil.getCurrentUserContext());
		assertSame(userContext, request.getSession().getAttribute(SecurityUtil.USER_CONTEXT_ATTRIBUTE));

		signIn("outsider", "GROUP_Other Users");
		UserContextInterface other = SecurityUtil.getCurrentUserContext();
		assertEquals("outsider", other.getName());
		// In the same session a different signed-in name gets a new context; the stored one is not
		// reused for it.
		assertNotSame(userContext, other);
	}

	private static void signIn(String userId, String... authorities) {
		// The three-argument constructor marks the token authenticated. The password is empty
		// because only the principal name and the authorities are read.
		SecurityContextHolder.getContext().setAuthentication(
				new UsernamePasswordAuthenticationToken(userId, "", AuthorityUtils.createAuthorityList(authorities)));
	}
}
