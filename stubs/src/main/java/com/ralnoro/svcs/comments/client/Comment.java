/* Stand-in for the platform's comment client record: one comment on an object, with its attachments. */
package com.ralnoro.svcs.comments.client;

import com.ralnoro.svcs.attachments.client.Attachment;

import java.util.ArrayList;
import java.util.List;

public class Comment {

	private long id;
	private String objectId;
	private long objectType;
	private String text;
	private List<Attachment> attachments = new ArrayList<Attachment>();

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getObjectId() {
		return objectId;
	}

	public void setObjectId(String objectId) {
		this.objectId = objectId;
	}

	public long getObjectType() {
		return objectType;
	}

	public void setObjectType(long objectType) {
		this.objectType = objectType;
	}

	public void setText(String text) {
		this.text = text;
	}

	public void addAttachment(Attachment attachment) {
		attachments.add(attachment);
	}

	public List<Attachment> getAttachments() {
		return attachments;
	}
}
