package com.ralnoro.solutions.casemgmt.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.ralnoro.solutions.cpb.exception.UIDefinitionNotFoundException;
import com.ralnoro.solutions.cpb.runtime.UIDefinitionParseException;
import com.ralnoro.solutions.cpb.screendefs.UIDefinition;
import com.ralnoro.svcs.dav.client.DAVContentException;

import java.io.InputStream;
import java.util.Locale;

import org.apache.commons.io.IOUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.junit4.SpringJUnit4ClassRunner;

/**
 * Menus and UI definitions read through the services of the web application's Spring context from
 * the release folder that the metadata settings name.
 */
@RunWith(SpringJUnit4ClassRunner.class)
@ContextConfiguration(locations = "classpath*:spring/*-context.xml")
public class ContentServicesTest {

	private static final String RELEASE_FOLDER = "content/Products/SASEntCaseManagement/6.3/";

	@Test
	public void menuFilesComeFromTheMenusFolderOfTheRelease() throws Exception {
		InputStream in = ServiceLocator.getAppContentService().getMenuDefinitionFile("testMenu.xml");
		try {
			assertEquals(resource(RELEASE_FOLDER + "Menus/testMenu.xml"), IOUtils.toString(in, "UTF-8"));
		} finally {
			in.close();
		}
		try {
			ServiceLocator.getAppContentService().getMenuDefinitionFile("noSuchMenu.xml");
			fail("a missing menu file was read");
		} catch (DAVContentException expected) {
			assertEquals("No content at classpath:" + RELEASE_FOLDER + "Menus/noSuchMenu.xml", expected.getMessage());
		}
	}

	@Test
	public void uiDefinitionsAreParsedFromTheContentOrFromTheApplication() throws Exception {
		UIDefinitionService service = ServiceLocator.getUIDefinitionService();

		UIDefinition content = service.getUIDefinition("TestCase.xml", Locale.US);
		assertEquals("case", content.getType());
		assertEquals("TestCase.xml", content.getFileName());
		assertEquals("CASE.CASE_TYPE_CD", content.getScreenByID("details").getFields().get(0).getName());

		UIDefinition internal = service.getInternalUIDefinition("InternalTest.xml", Locale.US);
		assertEquals("genericViewer", internal.getType());
		assertEquals("TEMP.NOTE", internal.getScreenByID("viewer").getFields().get(0).getName());
	}

	@Test
	public void missingAndBrokenUIDefinitionsAreRefused() throws Exception {
		UIDefinitionService service = ServiceLocator.getUIDefinitionService();
		try {
			service.getInternalUIDefinition("TestCase.xml", Locale.US);
			fail("a content definition was read as an internal one");
		} catch (UIDefinitionNotFoundException expected) {
			assertEquals(new UIDefinitionNotFoundException("TestCase.xml").getMessage(), expected.getMessage());
		}
		try {
			service.getUIDefinition("Broken.xml", Locale.US);
			fail("a broken definition was parsed");
		} catch (UIDefinitionParseException expected) {
			// refused
		}
	}

	private static String resource(String name) throws Exception {
		InputStream in = ContentServicesTest.class.getClassLoader().getResourceAsStream(name);
		try {
			return IOUtils.toString(in, "UTF-8");
		} finally {
			in.close();
		}
	}
}
