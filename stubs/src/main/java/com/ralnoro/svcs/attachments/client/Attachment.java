/* Stand-in for the platform's attachment client record: one attachment with its content held in memory. */
package com.ralnoro.svcs.attachments.client;

import com.ralnoro.svcs.dav.client.ContentDTO;

import java.util.Date;

public class Attachment {

	private long id;
	private String url;
	private Date createdOn;
	private String name;
	private String docType;
	private String contentsType;
	private byte[] contents;
	private String objectId;
	private long objectType;
	private String type;
	private String creator;
	private String description;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public Date getCreatedOn() {
		return createdOn;
	}

	public void setCreatedOn(Date createdOn) {
		this.createdOn = createdOn;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setDocType(String docType) {
		this.docType = docType;
	}

	public void setContentsType(String contentsType) {
		this.contentsType = contentsType;
	}

	public void setContents(byte[] contents) {
		this.contents = contents;
	}

	/** The content as a DAV content item, or null when the attachment has no content. */
	public ContentDTO getContentItem() {
		return contents == null ? null : new ContentDTO(contents);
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

	/** The entity type id of the object the attachment belongs to, as text. */
	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getCreator() {
		return creator;
	}

	public void setCreator(String creator) {
		this.creator = creator;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}
}
