/* Stand-in for the platform's attachment service: keeps the attachments it is given in memory. */
package com.ralnoro.svcs.attachments.client;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

public class MemoryAttachmentService implements AttachmentServiceInterface {

	private final Map<Long, Attachment> attachments = new LinkedHashMap<Long, Attachment>();

	private final AtomicLong lastId = new AtomicLong();

	/** Stores the attachment under the given object and gives it a new id. */
	public synchronized long store(long objectType, String objectId, Attachment attachment) {
		attachment.setId(lastId.incrementAndGet());
		attachment.setObjectType(objectType);
		attachment.setObjectId(objectId);
		attachments.put(attachment.getId(), attachment);
		return attachment.getId();
	}

	@Override
	public synchronized List<Attachment> find(long entityTypeId, String key) {
		List<Attachment> result = new ArrayList<Attachment>();
		for (Attachment a : attachments.values()) {
			if (a.getObjectType() == entityTypeId && key.equals(a.getObjectId())) {
				result.add(a);
			}
		}
		return result;
	}

	@Override
	public synchronized Attachment getById(long id) {
		return attachments.get(id);
	}

	@Override
	public Attachment getByIdForceRefresh(long id) {
		return getById(id);
	}

	@Override
	public synchronized boolean exists(long id) {
		return attachments.containsKey(id);
	}

	@Override
	public synchronized void delete(long id) {
		attachments.remove(id);
	}

	@Override
	public long create(Attachment attachment) {
		return store(attachment.getObjectType(), attachment.getObjectId(), attachment);
	}
}
