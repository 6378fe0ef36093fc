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
	private long parentId;
	private String subject;
	private String author;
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

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	/** The id of the topic the comment answers; 0 for a topic. */
	public long getParentId() {
		return parentId;
	}

	public void setParentId(long parentId) {
		this.parentId = parentId;
	}

	public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public String getAuthor() {
		return author;
	}

	public void setAuthor(String author) {
		this.author = author;
	}

	public void addAttachment(Attachment attachment) {
		attachments.add(attachment);
	}

	public List<Attachment> getAttachments() {
		return attachments;
	}
}
