/*
 * Checks UserDisplayUtil's user map and display names against users.properties and
 * user-display-names.properties, loaded here from the classpath, with the web application's Spring
 * context supplying the identity service. One test compares known users and the trusted user,
 * whose label comes from AppProperties. The other covers the fallbacks for unknown and blank ids.
 */
package com.ralnoro.solutions.casemgmt.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ralnoro.solutions.casemgmt.i18n.AppProperties;

import java.io.InputStream;
import java.util.Properties;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.junit4.SpringJUnit4ClassRunner;

/**
 * Display names of the sign-in stand-in's users (users.properties, user-display-names.properties)
 * through the identity service of the web application's Spring context.
 */
@RunWith(SpringJUnit4ClassRunner.class)
@ContextConfiguration(locations = "classpath*:spring/*-context.xml")
public class UserDisplayUtilTest {

	@Test
	public void usersAreShownByTheirDisplayNamesAndTheTrustedUserByItsLabel() throws Exception {
		Properties users = load("users.properties");
		Properties names = load("user-display-names.properties");
		// Drops any map built earlier, so getUsersMap rebuilds it from this context's users.
		UserDisplayUtil.clearUsers();

		// The map's keys must be exactly the user ids listed in users.properties.
		assertEquals(users.stringPropertyNames(), UserDisplayUtil.getUsersMap().keySet());
		assertEquals(names.getProperty("caseuser"), UserDisplayUtil.getUserDisplayName("caseuser"));
		// The trusted user has no name entry and is shown by the configured label.
		assertEquals(AppProperties.getProperty("trusted_user.display.name.txt"), UserDisplayUtil.getUserDisplayName("trusted"));
		assertTrue(UserDisplayUtil.isTrustedUser("trusted"));
		assertFalse(UserDisplayUtil.isTrustedUser("caseuser"));
		assertFalse(UserDisplayUtil.isTrustedUser("nobody"));
	}

	@Test
	public void unknownAndBlankIdsFallBackToTheIdOrNothing() {
		assertEquals("nobody-1", UserDisplayUtil.getUserDisplayName("nobody-1"));
		// With false, an unknown id yields null instead of falling back to the id itself.
		assertNull(UserDisplayUtil.getUserDisplayName("nobody-2", false));
		// A blank id of spaces yields the empty string, not the spaces.
		assertEquals("", UserDisplayUtil.getUserDisplayName("  "));
	}

	private static Properties load(String resource) throws Exception {
		Properties properties = new Properties();
		InputStream in = UserDisplayUtilTest.class.getClassLoader().getResourceAsStream(resource);
		try {
			properties.load(in);
		} finally {
			// The stream is closed even when load throws.
			in.close();
		}
		return properties;
	}
}
