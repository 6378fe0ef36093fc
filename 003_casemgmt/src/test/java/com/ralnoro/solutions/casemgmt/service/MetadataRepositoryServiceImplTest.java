package com.ralnoro.solutions.casemgmt.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ralnoro.fsd.shared.util.ParsingUtil;
import com.ralnoro.services.information.MetadataServer;
import com.ralnoro.services.information.metadata.SoftwareComponent;
import com.ralnoro.solutions.casemgmt.util.MetadataProperty;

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
		ServiceLocator.getMetadataRepositoryService().setApplicationName(MetadataRepositoryServiceImpl.DEFAULT_APP_NAME);
	}

	@Test
	public void shippedSettingsAreReadFromTheApplicationsComponent() {
		assertEquals(shipped.getProperty("DB.Schema"), service.getDatabaseSchema());
		assertEquals(shipped.getProperty("Reassign.Case.User.Group.Or.Role"), service.getReassignCaseUserGroupOrRoleName());
		assertEquals(Integer.parseInt(shipped.getProperty("Table.Records.Per.Page")), service.getTableRecordsPerPage());
		assertEquals(shipped.getProperty("Root.Dav.Products.Folder"), service.getRootDavProductsFolder());
		assertEquals(shipped.getProperty("Release.Dav.Subfolder"), service.getReleaseDavSubfolder());
		assertEquals(Boolean.parseBoolean(shipped.getProperty("ECM.Policy.FinancialItemMigration")),
				service.getFinancialItemMigrationSupported());
		assertEquals(Long.parseLong(shipped.getProperty("WF.Sleep.Time.Millis")), service.getWorkflowDefaultSleepTimeMillis());
		assertEquals(shipped.getProperty("ECM.XFrame.Option"), service.getHttpXFrameOption());
		assertEquals(shipped.getProperty("ECM.Indexing.ServerURL"), service.getIndexServerURL());
		assertEquals(shipped.getProperty("ECM.Indexing.HttpMethod"), service.getIndexServerHttpMethod());
		assertEquals(shipped.getProperty("ECM.Indexing.Username"), service.getIndexServerUsername());
		assertEquals(shipped.getProperty("ECM.Indexing.Password"), service.getIndexServerPassword());
		assertEquals(Boolean.parseBoolean(shipped.getProperty("ECM.Search.Enabled")), service.isSearchEnabled());
		assertEquals(shipped.getProperty("ECM.Search.URL"), service.getSearchURL());
		assertEquals(shipped.getProperty("ECM.Search.Collection"), service.getSearchCollection());
		assertEquals(shipped.getProperty("ECM.Search.Get.Protocol"), service.getSearchGetProtocol());
		assertEquals(Boolean.parseBoolean(shipped.getProperty("ECM.Incident.RequireEditCapabilityToLockOrReassign")),
				service.getIncidentRequiresEditCapabilityToLockOrReassign());
		assertEquals(Boolean.parseBoolean(shipped.getProperty("ECM.ClassicSearch.UseImplicitWildcard")),
				service.getClassicSearchUsesImplicitWildcard());
		assertEquals(Boolean.parseBoolean(shipped.getProperty("ECM.Policy.AutoUnlockOnLogout")),
				service.getLogoutReleaseLocksEnabled());
		assertEquals(shipped.getProperty("ECM.Policy.AutoUnlockStrategy"), service.getLogoutStrategy());
		assertEquals(ParsingUtil.parseRightToLeftSupportedLocales(shipped.getProperty("RTL.SupportedLocales")),
				service.getRightToLeftSupportedLocales());
		// every key of the settings enum reads as the file has it, whatever the case of the key
		for (MetadataProperty property : MetadataProperty.values()) {
			assertEquals(property.getKey(), shipped.getProperty(property.getKey()), service.getProperty(property.getKey().toUpperCase()));
		}
	}

	@Test
	public void namesUrlsServerTierAndDirectivesComeFromTheComponentsAndTheUrlGenerator() throws Exception {
		assertEquals("Ent Case Mgmt Mid-Tier 6.3.1", service.getApplicationName());
		assertEquals("EntCaseMgmtMid-Tier6.3.1", service.getTrimmedApplicationName());
		assertEquals("http://localhost:8080/SASEntCaseManagement", service.getApplicationURL());
		assertEquals("http://localhost:8080", service.getBaseURL());
		assertEquals(shipped.getProperty("ECM.ServerTier.App.Name"), service.getServerApplicationName());
		assertEquals(load("metadata-server.properties").getProperty("DB.Schema"), service.getServerProperty("DB.Schema"));
		assertEquals(shipped.getProperty("STP.Source.Path"),
				service.getProperty("STP.Source.Path", "Ent Case Mgmt Mid-Tier 6.3.9"));
		assertTrue(service.doesSoftwareComponentExist(service.getServerApplicationName()));
		assertFalse(service.doesSoftwareComponentExist("Ent Case Mgmt Mid-Tier 7.1"));
		// no directive is installed, so social network analysis is not available
		assertFalse(service.isSNAAvailable());
		assertEquals(Directive.SNA, service.getSNADirective());
	}

	@Test
	public void blankOddAndMissingSettingsGiveTheDefaultsAndErrorsOfEachGetter() {
		metadataServer.add(new SoftwareComponent("Variant App 2.4", "metadata-variant.properties"));
		service.setApplicationName("Variant App 2.4.7");

		assertEquals("Variant App 2.4.7", service.getApplicationName());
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
		assertEquals(8443, service.getIntProperty("ECM.SPELLCHECKER.port"));
		assertEquals(8443L, service.getLongProperty("ecm.spellChecker.port"));
		// no server tier name is set for this component: the default name is used
		assertEquals(MetadataRepositoryServiceImpl.SERVER_APP_NAME, service.getServerApplicationName());
		try {
			service.getDatabaseSchema();
			fail("a blank schema was read");
		} catch (NullPointerException expected) {
			assertEquals("DB.Schema", expected.getMessage());
		}
		assertTrue(service.getBooleanProperty("ECM.Policy.AutoUnlockOnLogout", false));
		assertTrue(service.getBooleanProperty("No.Such.Property", true));
	}

	@Test
	public void anUnknownApplicationNameIsRefusedButKept() {
		try {
			service.setApplicationName("Unknown App 1.0");
			fail("an application without a component was set");
		} catch (RuntimeException expected) {
			assertTrue(expected.getMessage().contains("Unknown App 1.0"));
		}
		assertEquals("Unknown App 1.0", service.getApplicationName());
		assertNull(service.getProperty("DB.Schema"));
	}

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
