/*
 * Builds an application session context the way the request filter would, for a signed-in user
 * with the test's group, the users' group, a role and an extra authority. The tests check how
 * initialize sorts those authorities, how navigation menus are built from the shipped XML and
 * cached, and how logoff and the breadcrumb trail release the session and the user's locks. Setup
 * fills the security holder, the request context and the session holder before initialize.
 * Teardown clears both holders.
 */
package com.ralnoro.solutions.casemgmt.util;

import static org.junit.Assert.*;

import com.ralnoro.fsd.shared.util.QueryString;
import com.ralnoro.services.session.*;
import com.ralnoro.solutions.casemgmt.dao.DataLayerTestBase;
import com.ralnoro.solutions.casemgmt.domain.*;
import com.ralnoro.solutions.casemgmt.i18n.AppProperties;
import com.ralnoro.solutions.casemgmt.service.*;
import com.ralnoro.solutions.casemgmt.web.AppRequestContextHolder;
import com.ralnoro.solutions.casemgmt.web.menu.MenuAction;
import com.ralnoro.solutions.casemgmt.web.util.*;
import com.ralnoro.solutions.cpb.menu.Menu;
import com.ralnoro.solutions.cpb.messages.*;

import java.util.*;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.*;
import org.springframework.mock.web.*;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.*;
import org.springframework.security.core.authority.AuthorityUtils;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.core.userdetails.User;
import org.w3c.dom.*;

/** The session context AppFilter makes, for a signed-in user of the test's group and the users' group. */
public class AppSessionContextTest extends DataLayerTestBase {
	/**
	 * Requests the welcome page. Its context path, set in startSession, prefixes every menu URL.
	 */
	private final MockHttpServletRequest request = new MockHttpServletRequest("GET", "/SASEntCaseManagement/Welcome.do");
	private AppSessionContext context;

	@Before
	public void startSession() {
		// Only GROUP_ authorities are expected among the groups and only ROLE_ ones among the
		// roles. PRIV_Export is expected in neither.
		List<GrantedAuthority> authorities = AuthorityUtils.createAuthorityList("GROUP_" + group,
				"GROUP_Ent Case Mgmt Users", "ROLE_Auditor", "PRIV_Export");
		// The principal is a User, so its name gives the user id the context reads.
		SecurityContextHolder.getContext().setAuthentication(
				new UsernamePasswordAuthenticationToken(new User(user, "x", authorities), "", authorities));
		request.setContextPath("/SASEntCaseManagement");
		request.setSession(new MockHttpSession());
		AppRequestContextHolder.getRequestContext().initialize(request, new MockHttpServletResponse());
		context = new AppSessionContext(request.getSession());
		AppSessionContextHolder.setAppSessionContext(context, request.getSession());
		// initialize runs last, after the authentication, the request context and the session
		// holder are set.
		context.initialize();
	}

	@After
	public void endSession() {
		AppSessionContextHolder.clear();
		AppRequestContextHolder.clear();
	}

	@Test
	public void initializeTakesTheUsersGroupsRolesAndCapabilities() throws Exception {
		assertTrue(context.isInitialized());
		assertEquals("unknown to the identity service", user, context.getUserDisplayName());
		Set<String> groups = new HashSet<String>(Arrays.asList(group, "Ent Case Mgmt Users"));
		assertEquals(groups, context.getGroups());
		// Both groups are expected in a single group list.
		assertEquals(1, context.getGroupLists().size());
		assertEquals(groups, new HashSet<String>(context.getGroupLists().get(0)));
		assertEquals(Collections.singleton("ROLE_Auditor"), context.getRoles());
		Properties granted = new Properties();
		granted.load(getClass().getClassLoader().getResourceAsStream("capabilities.properties"));
		Set<String> capabilities = new HashSet<String>();
		// Capabilities are expected to be exactly the trimmed, comma-separated entries for the
		// users' group. The test's own group adds none.
		for (String capability : granted.getProperty("GROUP_Ent Case Mgmt Users").split(",")) {
			capabilities.add(capability.trim());
		}
		assertEquals(capabilities, context.getCapabilities());
		assertEquals(capabilities, context.getCapabilitiesInApplication(
				ServiceLocator.getMetadataRepositoryService().getApplicationName()));
	}

	@Test
	public void menusAreBuiltFromTheShippedContent() throws Exception {
		NodeList items = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(getClass().getClassLoader()
				.getResourceAsStream("content/Products/CaseManagement/6.3/Menus/mainNavigationMenu.xml"))
				.getElementsByTagName("item");
		Menu main = context.getMainNavigationMenu(request);
		assertEquals(items.getLength(), main.getMenuItemList().size());
		for (int i = 0; i < items.getLength(); i++) {
			Element item = (Element) items.item(i);
			assertEquals(item.getAttribute("label"), main.getMenuItemList().get(i).getLabel());
			// Each item's URL is the XML url with the context path in front.
			assertEquals("/SASEntCaseManagement" + item.getAttribute("url"), main.getMenuItemList().get(i).getUrl());
		}
		// A second lookup by name returns the very same menu object.
		assertSame("kept for the session", main, context.getNavigationMenu("mainNavigationMenu", request));
		assertNull(context.getNavigationMenu("noSuchMenu", request));
		// An unknown menu name returns null and adds the loading error to the request's messages.
		assertTrue(Messages.get(request).contains(MessageType.ERROR, AppProperties.getMessage("loadingNavigationMenu.error.txt")));
	}

	@Test
	public void logoffReleasesTheSessionAndTheTrailReleasesTheUsersLocks() throws Exception {
		LockService locks = ServiceLocator.getLockService();
		long onTrail = insert("CASE", "case_id", user + "-1"), elsewhere = insert("CASE", "case_id", user + "-2");
		locks.lockEntity(onTrail, EntityType.CASE);
		locks.lockEntity(elsewhere, EntityType.CASE);
		// Only this breadcrumb carries an entity handle. The welcome crumb pushed next has none.
		BreadcrumbUtil.getBreadcrumbs().push(new Breadcrumb("/Case.do", new QueryString("key=" + onTrail),
				new EntityHandle(EntityType.CASE, onTrail), user, user + "-1", MenuAction.CASE_EDIT));
		BreadcrumbUtil.getBreadcrumbs().push(new Breadcrumb("/Welcome.do", new QueryString(), MenuAction.WELCOME));
		assertEquals(2, context.getBreadcrumbs().size());
		SessionContext session = (SessionContext) context.getUserContext().getSessionContext();
		try {
			// While initialize's lock holds, destroying the session is refused with a
			// LockingException.
			session.destroy();
			fail("initialize locks the session");
		} catch (LockingException expected) {
		}

		// Logoff is expected to release the session lock, destroy the session and drop the user
		// context.
		context.processUserLogoff();
		assertTrue("unlocked, so destroyed", session.isDestroyed());
		assertNull(context.getUserContext());
		// Only the lock on the entity in the trail is released, and the trail is emptied. The
		// other case stays locked by the user.
		context.removeSessionLocksForUser(user);
		assertTrue(context.getBreadcrumbs().isEmpty());
		assertFalse(locks.getCurrentLock(onTrail, EntityType.CASE).isAlreadyLocked());
		assertTrue(locks.getCurrentLock(elsewhere, EntityType.CASE).userHasLock(user));
		context.removeAllLocksForUser(user);
		assertFalse(locks.getCurrentLock(elsewhere, EntityType.CASE).isAlreadyLocked());
	}
}
