package com.ralnoro.solutions.casemgmt.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.ralnoro.solutions.cpb.runtime.UIDefinitionParseException;
import com.ralnoro.svcs.dav.client.DAVContentException;

import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.junit4.SpringJUnit4ClassRunner;

/**
 * Menus and UI definitions that the content folder of the release (named by the metadata settings)
 * lacks or holds broken, refused by the services of the web application's Spring context.
 */
@RunWith(SpringJUnit4ClassRunner.class)
@ContextConfiguration(locations = "classpath*:spring/*-context.xml")
public class ContentServicesTest {

	/**
	 * The folder must match the metadata settings. The missing-content message names it after
	 * "classpath:".
	 */
	private static final String RELEASE_FOLDER = "content/Products/CaseManagement/6.3/";

	@Test
	public void missingAndBrokenContentIsRefused() throws Exception {
		try {
			ServiceLocator.getAppContentService().getMenuDefinitionFile("noSuchMenu.xml");
			fail("a missing menu file was read");
		} catch (DAVContentException expected) {
			// Menu files are looked up under Menus/ of the release folder.
			assertEquals("No content at classpath:" + RELEASE_FOLDER + "Menus/noSuchMenu.xml", expected.getMessage());
		}
		try {
			// The file exists in the test content but does not parse.
			ServiceLocator.getUIDefinitionService().getUIDefinition("Broken.xml", Locale.US);
			fail("a broken definition was parsed");
		} catch (UIDefinitionParseException expected) {
			// refused
		}
	}
}
