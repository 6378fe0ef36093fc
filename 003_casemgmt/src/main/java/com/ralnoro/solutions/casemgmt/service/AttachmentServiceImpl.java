package com.ralnoro.solutions.casemgmt.service;

import com.ralnoro.solutions.casemgmt.domain.AppObjectTypes;
import com.ralnoro.solutions.casemgmt.domain.EntityHandle;
import com.ralnoro.svcs.attachments.client.Attachment;
import com.ralnoro.svcs.attachments.client.AttachmentServiceInterface;

import java.util.List;

/**
 * The attachments through the platform's attachment service. The report configuration files are
 * the attachments of the report object type under the key {@value #REPORT_CONFIGS_OBJECT_ID}.
 */
public class AttachmentServiceImpl implements AttachmentService {

	/** Key under which the report configuration files are attached to the report object type. */
	public static final String REPORT_CONFIGS_OBJECT_ID = "reportConfigs";

	private final AttachmentServiceInterface attachmentService;

	public AttachmentServiceImpl(AttachmentServiceInterface attachmentService) {
		this.attachmentService = attachmentService;
	}

	@Override
	public List<Attachment> getAttachments(long objectKey, long objectTypeId) {
		// The object key goes to the attachment service as a string, after the type id.
		return attachmentService.find(objectTypeId, Long.toString(objectKey));
	}

	@Override
	public String determineAttachmentURL(EntityHandle handle, Attachment attachment) {
		// For example, key 42 and attachment 7 give "<type name>/42/attachments/7".
		return handle.getEntityType().name() + "/" + handle.getKey() + "/attachments/" + attachment.getId();
	}

	@Override
	public Attachment getAttachment(long attachmentId) {
		return attachmentService.getById(attachmentId);
	}

	@Override
	public List<Attachment> getReportConfigs() {
		// Reads and writes must use the same type id and REPORT_CONFIGS_OBJECT_ID, or uploads land
		// where this lookup does not look.
		return attachmentService.find(AppObjectTypes.REPORT_OBJECT_TYPE_ID.getObjectTypeID(), REPORT_CONFIGS_OBJECT_ID);
	}

	@Override
	public long addReportConfig(String fileName, byte[] contents) {
		// Only the name and contents are set; the type and key go as arguments to store.
		Attachment attachment = new Attachment();
		attachment.setName(fileName);
		attachment.setContents(contents);
		return attachmentService.store(AppObjectTypes.REPORT_OBJECT_TYPE_ID.getObjectTypeID(), REPORT_CONFIGS_OBJECT_ID, attachment);
	}
}
