/*
 * Checks how ReportRestUtils reads report configurations stored as attachments. The tests upload
 * XML into the in-memory attachment service from the Spring context. The last upload of a file
 * name is the one read. Each section becomes a map, fields become a list, and a value_map becomes
 * a ReportValueMap. A name that was never uploaded is refused with a fixed message.
 */
package com.ralnoro.solutions.casemgmt.rest.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import com.ralnoro.solutions.casemgmt.domain.AppObjectTypes;
import com.ralnoro.solutions.casemgmt.service.AttachmentServiceImpl;
import com.ralnoro.svcs.attachments.client.Attachment;
import com.ralnoro.svcs.attachments.client.MemoryAttachmentService;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.junit4.SpringJUnit4ClassRunner;

/**
 * Report configurations uploaded as attachments, read through the attachment service of the web
 * application's Spring context.
 */
@RunWith(SpringJUnit4ClassRunner.class)
@ContextConfiguration(locations = "classpath*:spring/*-context.xml")
public class ReportRestUtilsTest {

	/**
	 * Uploads go into this in-memory store, from which getReportConfigData reads them in these
	 * tests.
	 */
	@Autowired
	private MemoryAttachmentService attachments;

	@Test
	@SuppressWarnings("unchecked")
	public void theLastUploadOfTheNamedFileIsReadIntoMaps() throws Exception {
		upload("test-sar.xml", "<config><subject_data><data_source><value>OLD</value></data_source></subject_data></config>");
		// The second upload of the same name is the one read, so OLD never shows.
		upload("test-sar.xml", "<config><subject_data><data_source><value>PARTY_LIVE</value></data_source>"
				+ "<account_data/><field><source_table>PARTY</source_table><source_field>GENDER_CD</source_field>"
				+ "<value_map><value_map_item><map_from_value>M</map_from_value><map_to_value>1</map_to_value></value_map_item>"
				+ "<value_if_unmapped>9</value_if_unmapped></value_map></field></subject_data></config>");

		Map<String, Object> config = ReportRestUtils.getReportConfigData("test-sar.xml");

		// A section missing from the XML is missing from the map as well.
		assertFalse(config.containsKey("institution_data"));
		Map<String, Object> subject = (Map<String, Object>) config.get("subject_data");
		assertEquals("PARTY_LIVE", ((Map<String, Object>) subject.get("data_source")).get("data_source"));
		// An empty account_data element gives the value "true".
		assertEquals("true", ((Map<String, Object>) subject.get("account_data")).get("account_data"));
		Map<String, Object> field = ((List<Map<String, Object>>) subject.get("fields")).get(0);
		assertEquals("GENDER_CD", field.get("source_field"));
		ReportValueMap valueMap = (ReportValueMap) field.get(ReportValueMap.VALUE_MAP);
		assertEquals("1", valueMap.get("M"));
		// "F" is not mapped, so value_if_unmapped gives 9.
		assertEquals("9", valueMap.get("F"));
	}

	@Test
	public void aFileNeverUploadedIsRefused() {
		try {
			ReportRestUtils.getReportConfigData("never-uploaded.xml");
			fail("a missing configuration was read");
		} catch (Exception expected) {
			assertEquals("No report configuration was found.", expected.getMessage());
		}
	}

	private void upload(String name, String xml) throws Exception {
		Attachment attachment = new Attachment();
		attachment.setName(name);
		attachment.setContents(xml.getBytes("UTF-8"));
		// Stored under the report object type and the report configuration id, which is where
		// getReportConfigData finds the uploads.
		attachments.store(AppObjectTypes.REPORT_OBJECT_TYPE_ID.getObjectTypeID(), AttachmentServiceImpl.REPORT_CONFIGS_OBJECT_ID,
				attachment);
	}
}
