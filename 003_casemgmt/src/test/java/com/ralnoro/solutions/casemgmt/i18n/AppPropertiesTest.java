/*
 * Checks how AppProperties picks the application's texts: the locale comes from
 * LocaleContextHolder unless one is passed, the site's French overrides come before the
 * application's bundle, and a key with no text is shown as ???key???. It also checks the field key
 * names built by RBKeysUtil, and that a request bound through AppRequestContextHolder exposes its
 * locale's bundle until it is cleared.
 */
package com.ralnoro.solutions.casemgmt.i18n;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ralnoro.fsd.shared.RequestContextHolder;
import com.ralnoro.solutions.casemgmt.web.AppRequestContextHolder;

import java.util.Locale;
import java.util.ResourceBundle;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.junit4.SpringJUnit4ClassRunner;

/**
 * The application's texts in the user's locale, with the site's overrides (custom_fr.properties of
 * the tests) before the application's bundle.
 */
@RunWith(SpringJUnit4ClassRunner.class)
@ContextConfiguration(locations = "classpath*:spring/*-context.xml")
public class AppPropertiesTest {

	/**
	 * The English bundle supplies the expected texts, so the test does not depend on their
	 * wording.
	 */
	private final ResourceBundle english = ResourceBundle.getBundle(AppProperties.BUNDLE_NAME, Locale.ENGLISH);

	/**
	 * Clears the locale and the request context, which tests would otherwise leave set for the
	 * next test.
	 */
	@After
	public void reset() {
		LocaleContextHolder.resetLocaleContext();
		AppRequestContextHolder.clear();
	}

	@Test
	public void theSitesTextsComeBeforeTheApplicationsInTheUsersLocale() {
		LocaleContextHolder.setLocale(Locale.FRENCH);

		assertEquals("Dossier", AppProperties.getProperty("case.title.txt"));
		// A key the French overrides lack falls back to the application's bundle, whose text here
		// is the English one.
		assertEquals(english.getString("incident.title.txt"), AppProperties.getProperty("incident.title.txt"));
		assertEquals("Le dossier C-7 est enregistr\u00e9 par Casey.",
				AppProperties.getMessage("case.saveSuccessful.fmt.txt", "C-7", "Casey"));
		// A locale passed in replaces the French one set in the context.
		assertEquals(english.getString("case.title.txt"), AppProperties.getMessage("case.title.txt", Locale.ENGLISH));
		assertTrue(AppProperties.hasProperty("fr.only.key.txt"));

		LocaleContextHolder.setLocale(Locale.ENGLISH);
		assertFalse(AppProperties.hasProperty("fr.only.key.txt"));
		// With English, the French-only key has no text and is shown wrapped in ???.
		assertEquals("???fr.only.key.txt???", AppProperties.getProperty("fr.only.key.txt"));
		// The argument replaces {0}, so "77" is placed into the English message.
		assertEquals(english.getString("report.error.invalidParentRk.fmt").replace("{0}", "77"),
				AppProperties.getMessage("report.error.invalidParentRk.fmt", "77"));
	}

	@Test
	public void fieldKeysAreTheLowerCaseQualifiedNames() {
		// Keys are the field name in lower case, with "field." before it and ".header.txt" or
		// ".label.txt" after it.
		assertEquals("field.temp.party.relationship.header.txt", RBKeysUtil.getHeaderTitleRBKey("TEMP.PARTY.RELATIONSHIP"));
		assertEquals("field.case.case_id.label.txt", RBKeysUtil.getLabelRBKey("CASE.CASE_ID"));
		assertTrue(AppProperties.hasProperty(RBKeysUtil.getLabelRBKey("search.from")));
	}

	@Test
	public void aRequestBindsItsLocalesTextsForTheTagsUntilItEnds() {
		MockHttpServletRequest request = new MockHttpServletRequest();
		request.addPreferredLocale(Locale.FRENCH);

		AppRequestContextHolder.getRequestContext().initialize(request, new MockHttpServletResponse());

		assertEquals(request, AppRequestContextHolder.getRequestContext().getRequest());
		assertEquals("Dossier", RequestContextHolder.getRequestContext().getResourceBundle().getString("case.title.txt"));
		// Clearing removes the request from both holders.
		AppRequestContextHolder.clear();
		assertNull(RequestContextHolder.getRequestContext());
		assertNull(AppRequestContextHolder.getRequestContext().getRequest());
	}
}
