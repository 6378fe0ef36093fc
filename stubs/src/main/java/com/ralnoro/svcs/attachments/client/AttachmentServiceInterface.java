/* Stand-in for the platform's attachment service client interface. */
package com.ralnoro.svcs.attachments.client;

import java.util.List;

public interface AttachmentServiceInterface {

	/** The attachments of one object, as a new list the caller may change. */
	List<Attachment> find(long entityTypeId, String key);

	/** The attachment with its content, or null when there is none with this id. */
	Attachment getById(long id);

	/** The attachment read again from the store, or null. */
	Attachment getByIdForceRefresh(long id);

	boolean exists(long id);

	void delete(long id);

	/** Keeps the attachment under the object type and id it names; returns its new id. */
	long create(Attachment attachment);

	/** Keeps the attachment (name and contents) on the object and returns its new id. */
	long store(long objectType, String objectId, Attachment attachment);
}
