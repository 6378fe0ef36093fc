package com.ralnoro.solutions.casemgmt.web.form;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ralnoro.solutions.casemgmt.rest.service.ReportRestUtils;
import com.ralnoro.solutions.casemgmt.service.ServiceLocator;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionMessage;
import org.apache.struts.upload.FormFile;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.junit4.SpringJUnit4ClassRunner;

/**
 * A report configuration uploaded through the upload form (checked as the form's validation does)
 * and kept by the attachment service of the web application's Spring context reads back as the
 * report configuration maps. (The upload action that joins them waits for the web layer.)
 */
@RunWith(SpringJUnit4ClassRunner.class)
@ContextConfiguration(locations = "classpath*:spring/*-context.xml")
public class ReportConfigUploadFormTest {

	@Test
	@SuppressWarnings("unchecked")
	public void anAcceptedUploadReadsBackAsTheConfigurationMaps() throws Exception {
		ReportConfigUploadForm form = new ReportConfigUploadForm();
		form.setFile(file("upload-ctr.xml", "<config><institution_data><data_source><value>INSTITUTION_LIVE</value></data_source>"
				+ "<field><target_table>FI</target_table><target_field>TIN</target_field></field></institution_data></config>"));
		assertTrue(form.validate(null, null).isEmpty());

		ServiceLocator.getAttachmentService().addReportConfig(form.getFile().getFileName(), form.getFile().getFileData());

		Map<String, Object> institution = (Map<String, Object>) ReportRestUtils.getReportConfigData("upload-ctr.xml").get("institution_data");
		assertEquals("INSTITUTION_LIVE", ((Map<String, Object>) institution.get("data_source")).get("data_source"));
		assertEquals("TIN", ((List<Map<String, Object>>) institution.get("fields")).get(0).get("target_field"));
	}

	@Test
	public void emptyMalformedAndDoctypeUploadsAreRefused() throws Exception {
		assertErrors(file("", "<config/>"), "file.upload.null.error.txt");
		assertErrors(file("a.xml", ""), "file.upload.doesnotexist.error.txt", "report.upload.error.txt");
		assertErrors(file("a.xml", "<config>"), "report.upload.error.txt");
		assertErrors(file("a.xml", "<!DOCTYPE config [<!ENTITY x SYSTEM \"file:///etc/passwd\">]><config>&x;</config>"), "report.upload.error.txt");
	}

	private static void assertErrors(FormFile file, String... keys) {
		ReportConfigUploadForm form = new ReportConfigUploadForm();
		form.setFile(file);
		ActionErrors errors = form.validate(null, null);
		assertEquals(keys.length, errors.size("file"));
		Iterator<?> messages = errors.get("file");
		for (String key : keys) {
			assertEquals(key, ((ActionMessage) messages.next()).getKey());
		}
	}

	/** An uploaded file as Struts hands it to the form. */
	private static FormFile file(final String name, String content) throws Exception {
		final byte[] data = content.getBytes("UTF-8");
		return new FormFile() {
			public String getContentType() {
				return "text/xml";
			}

			public void setContentType(String contentType) {
			}

			public int getFileSize() {
				return data.length;
			}

			public void setFileSize(int fileSize) {
			}

			public String getFileName() {
				return name;
			}

			public void setFileName(String fileName) {
			}

			public byte[] getFileData() {
				return data;
			}

			public InputStream getInputStream() {
				return new ByteArrayInputStream(data);
			}

			public void destroy() {
			}
		};
	}
}
