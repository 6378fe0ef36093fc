/* Stand-in for the platform's comment client record: one comment on an object, with its attachments. */
package com.ralnoro.svcs.comments.client;

import com.ralnoro.svcs.attachments.client.Attachment;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class Comment {

	private long id;
	private String objectId;
	private long objectType;
	private String text;
	private String author;
	private Date createdOn;
	private String subject;
	private long parentId;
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

	public String getAuthor() {
		return author;
	}

	public void setAuthor(String author) {
		this.author = author;
	}

	public Date getCreatedOn() {
		return createdOn;
	}

	public void setCreatedOn(Date createdOn) {
		this.createdOn = createdOn;
	}

	public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	/** The id of the topic comment this one answers; 0 for a topic. */
	public long getParentId() {
		return parentId;
	}

	public void setParentId(long parentId) {
		this.parentId = parentId;
	}

	public void setAttachments(List<Attachment> attachments) {
		this.attachments = attachments;
	}

	public void addAttachment(Attachment attachment) {
		attachments.add(attachment);
	}

	public List<Attachment> getAttachments() {
		return attachments;
	}
}
