/*
 * Checks the metadata repository service against the settings files on the class path. Each getter
 * is compared either with values read from the shipped properties or with fixed expectations. A
 * second software component is registered with deliberately blank, odd and missing settings to
 * exercise the defaults and errors. Two tests change the application name, so an after-method
 * restores the default before the next test runs.
 */
package com.ralnoro.solutions.casemgmt.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ralnoro.services.information.MetadataServer;
import com.ralnoro.services.information.metadata.SoftwareComponent;

import java.io.InputStream;
import java.util.Arrays;
import java.util.Locale;
import java.util.Properties;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.junit4.SpringJUnit4ClassRunner;

/**
 * The metadata repository service of the web application's Spring context, reading the settings
 * shipped with the application and those of a second component made for these tests.
 */
@RunWith(SpringJUnit4ClassRunner.class)
@ContextConfiguration(locations = "classpath*:spring/*-context.xml")
public class MetadataRepositoryServiceImplTest {

	/**
	 * Loaded once for the class, then used as the expected source for the shipped settings.
	 */
	private static Properties shipped;

	@Autowired
	private MetadataServer metadataServer;

	@Autowired
	private MetadataRepositoryService service;

	@BeforeClass
	public static void readShippedSettings() throws Exception {
		shipped = load("metadata.properties");
	}

	@After
	public void backToTheApplication() {
		// Restores the default application name, because the tests set other names that would
		// change every later lookup.
		ServiceLocator.getMetadataRepositoryService().setApplicationName(MetadataRepositoryServiceImpl.DEFAULT_APP_NAME);
	}

	@Test
	public void namesUrlsServerTierAndDirectivesComeFromTheComponentsAndTheUrlGenerator() throws Exception {
		assertEquals("Ent Case Mgmt Mid-Tier 6.3.1", service.getApplicationName());
		// The trimmed name is the application name with its spaces removed.
		assertEquals("EntCaseMgmtMid-Tier6.3.1", service.getTrimmedApplicationName());
		assertEquals("http://localhost:8080/SASEntCaseManagement", service.getApplicationURL());
		assertEquals("http://localhost:8080", service.getBaseURL());
		assertEquals(shipped.getProperty("ECM.ServerTier.App.Name"), service.getServerApplicationName());
		assertEquals(load("metadata-server.properties").getProperty("DB.Schema"), service.getServerProperty("DB.Schema"));
		// The shipped value is expected even for an application name that differs from the
		// installed one only in its last number.
		assertEquals(shipped.getProperty("STP.Source.Path"),
				service.getProperty("STP.Source.Path", "Ent Case Mgmt Mid-Tier 6.3.9"));
		assertTrue(service.doesSoftwareComponentExist(service.getServerApplicationName()));
		// A component name with a different major number is not found.
		assertFalse(service.doesSoftwareComponentExist("Ent Case Mgmt Mid-Tier 7.1"));
		// no directive is installed, so social network analysis is not available
		assertFalse(service.isSNAAvailable());
		assertEquals(Directive.SNA, service.getSNADirective());
	}

	@Test
	public void blankOddAndMissingSettingsGiveTheDefaultsAndErrorsOfEachGetter() {
		// The component is registered under a two-number name, and the application name set next
		// adds a third number. The getters below are then expected to read the variant file.
		metadataServer.add(new SoftwareComponent("Variant App 2.4", "metadata-variant.properties"));
		service.setApplicationName("Variant App 2.4.7");

		assertEquals("Variant App 2.4.7", service.getApplicationName());
		// Each expected value here is what the variant file's blank, odd or missing setting should
		// yield through that getter.
		assertEquals(40, service.getTableRecordsPerPage());
		assertEquals("all", service.getLogoutStrategy());
		assertEquals(0, service.getWorkflowDefaultSleepTimeMillis());
		assertFalse(service.isSearchEnabled());
		assertEquals("", service.getSearchURL());
		assertNull(service.getSearchCollection());
		assertTrue(service.getFinancialItemMigrationSupported());
		assertEquals("POST", service.getIndexServerHttpMethod());
		assertNull(service.getIndexServerURL());
		assertNull(service.getHttpXFrameOption());
		assertTrue(service.getClassicSearchUsesImplicitWildcard());
		assertFalse(service.getIncidentRequiresEditCapabilityToLockOrReassign());
		assertEquals(Arrays.asList(new Locale("ar", "EG"), new Locale("fa")), service.getRightToLeftSupportedLocales());
		// Two spellings of the spell checker port key are both expected to give 8443, as int and
		// as long.
		assertEquals(8443, service.getIntProperty("ECM.SPELLCHECKER.port"));
		assertEquals(8443L, service.getLongProperty("ecm.spellChecker.port"));
		// no server tier name is set for this component: the default name is used
		assertEquals(MetadataRepositoryServiceImpl.SERVER_APP_NAME, service.getServerApplicationName());
		try {
			// A blank schema is expected to raise NullPointerException whose message is the
			// property key.
			service.getDatabaseSchema();
			fail("a blank schema was read");
		} catch (NullPointerException expected) {
			assertEquals("DB.Schema", expected.getMessage());
		}
		// The stored setting is expected to win over the default false. For the missing key on the
		// next line, the default true is returned.
		assertTrue(service.getBooleanProperty("ECM.Policy.AutoUnlockOnLogout", false));
		assertTrue(service.getBooleanProperty("No.Such.Property", true));
	}

	@Test
	public void anUnknownApplicationNameIsRefusedButKept() {
		try {
			// Setting a name with no matching component throws an exception that names it.
			service.setApplicationName("Unknown App 1.0");
			fail("an application without a component was set");
		} catch (RuntimeException expected) {
			assertTrue(expected.getMessage().contains("Unknown App 1.0"));
		}
		// The refused name is kept anyway, so lookups run against no component and return null.
		assertEquals("Unknown App 1.0", service.getApplicationName());
		assertNull(service.getProperty("DB.Schema"));
	}

	/**
	 * Reads a class-path resource into Properties and closes the stream even when loading fails.
	 */
	private static Properties load(String resource) throws Exception {
		Properties properties = new Properties();
		InputStream in = MetadataRepositoryServiceImplTest.class.getClassLoader().getResourceAsStream(resource);
		try {
			properties.load(in);
		} finally {
			in.close();
		}
		return properties;
	}
}
