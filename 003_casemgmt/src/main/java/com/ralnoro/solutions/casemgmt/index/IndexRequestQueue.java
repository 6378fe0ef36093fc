package com.ralnoro.solutions.casemgmt.index;

import com.ralnoro.fcs.search.SearchBean;
import com.ralnoro.solutions.casemgmt.domain.BaseEntity;
import com.ralnoro.solutions.casemgmt.domain.EntityHandle;
import com.ralnoro.solutions.casemgmt.service.ServiceLocator;
import com.ralnoro.svcs.attachments.client.Attachment;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * The search-index requests of the current request, kept per thread from the start of the request
 * to its end. Each request is handed to the search engine (bean "searchBean") right away; a
 * failure of the search engine is logged, so it never fails the change that asked for it.
 */
public class IndexRequestQueue {
	private static final Logger LOGGER = Logger.getLogger(IndexRequestQueue.class);

	/**
	 * One queue per thread; clear() must run when a request ends, or a pooled thread carries the
	 * queue into the next request.
	 */
	private static final ThreadLocal<IndexRequestQueue> QUEUE = new ThreadLocal<IndexRequestQueue>();

	public static void set(IndexRequestQueue queue) {
		QUEUE.set(queue);
	}

	public static void clear() {
		QUEUE.remove();
	}

	/** The queue of the current request; a new one when the request has none. */
	public static IndexRequestQueue get() {
		// Created on first use, so get() never returns null, even when set() was not called.
		if (QUEUE.get() == null) {
			QUEUE.set(new IndexRequestQueue());
		}
		return QUEUE.get();
	}

	/**
	 * Adds or updates the entity's document: the fields of its document type (e.g. "case":
	 * key, caseId, title, status, createDate) and its user groups as security field.
	 */
	public void indexImmediately(EntityHandle handle) {
		try {
			// Read without permission checks, so the document holds the entity whatever the
			// current user may see.
			BaseEntity entity = handle.getEntityType().getService().getEntity(handle.getKey(), false);
			String name = entity.getEntityName();
			Map<String, Object> item = new HashMap<String, Object>();
			item.put("entityType", name.toLowerCase());
			item.put("key", entity.getKey());
			item.put(name.toLowerCase() + "Id", entity.getId());
			// Title and status are read by the NAME.NAME_DESC and NAME.NAME_STATUS_CD pattern,
			// e.g. CASE.CASE_DESC for the entity name CASE.
			item.put("title", entity.getField(name + "." + name + "_DESC"));
			item.put("status", entity.getField(name + "." + name + "_STATUS_CD"));
			item.put("createDate", entity.getCreateTimestamp());
			item.put("groups", ServiceLocator.getEntityConfigurationService().getUserGroups(entity));
			// Every failure, including a null entity for a key with no row, is only logged and the
			// caller's change goes on.
			getSearchBean().addUpdate(Collections.singletonList(item));
		} catch (Exception e) {
			LOGGER.error("Could not index " + handle, e);
		}
	}

	/**
	 * Adds or updates the attachment's document; the search part reads the attachment's name,
	 * metadata and text from the attachment service.
	 */
	public void indexAttachment(EntityHandle handle, Attachment attachment, String url) {
		try {
			BaseEntity entity = handle.getEntityType().getService().getEntity(handle.getKey(), false);
			Map<String, Object> item = new HashMap<String, Object>();
			item.put("entityType", "attachment");
			item.put("attachmentId", attachment.getId());
			// The parent's type and key tie the attachment to its entity; parent_groups carries
			// the entity's user groups.
			item.put("parent_entityTypeID", handle.getEntityType().getEntityTypeID());
			item.put("parent_key", handle.getKey());
			item.put("parent_groups", ServiceLocator.getEntityConfigurationService().getUserGroups(entity));
			getSearchBean().addUpdate(Collections.singletonList(item));
		} catch (Exception e) {
			LOGGER.error("Could not index attachment " + url, e);
		}
	}

	public void removeAttachment(EntityHandle handle, Attachment attachment, String url) {
		try {
			// Only the attachment id is sent; url serves the log message.
			getSearchBean().deleteAttachment(attachment.getId());
		} catch (Exception e) {
			LOGGER.error("Could not remove attachment " + url + " from the index", e);
		}
	}

	private static SearchBean getSearchBean() {
		return (SearchBean) ServiceLocator.getService("searchBean");
	}
}
