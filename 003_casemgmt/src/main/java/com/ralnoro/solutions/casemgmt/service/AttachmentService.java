package com.ralnoro.solutions.casemgmt.service;

import com.ralnoro.solutions.casemgmt.domain.EntityHandle;
import com.ralnoro.svcs.attachments.client.Attachment;

import java.util.List;

/**
 * The files attached to the application's objects, kept by the platform's attachment service.
 */
public interface AttachmentService {

	/**
	 * @return the attachments of the object of that type and key
	 */
	List<Attachment> getAttachments(long objectKey, long objectTypeId);

	/**
	 * @return the url of the attachment of a comment on the entity, as the index keeps it
	 */
	String determineAttachmentURL(EntityHandle handle, Attachment attachment);

	/**
	 * @return the attachment with its content, or null
	 */
	Attachment getAttachment(long attachmentId);

	/**
	 * @return the uploaded report configuration files, oldest first
	 */
	List<Attachment> getReportConfigs();

	/**
	 * Keeps an uploaded report configuration file; the newest upload of a file name is the one read.
	 * @return the id of the new attachment
	 */
	long addReportConfig(String fileName, byte[] contents);
}
