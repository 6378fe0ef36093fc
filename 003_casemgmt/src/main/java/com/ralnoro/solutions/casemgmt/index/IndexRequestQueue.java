package com.ralnoro.solutions.casemgmt.index;

import com.ralnoro.solutions.casemgmt.domain.EntityHandle;
import com.ralnoro.svcs.attachments.client.Attachment;

import java.util.ArrayList;
import java.util.List;

/**
 * The search-index requests of the current request, kept per thread from the start of the request
 * to its end.
 */
public class IndexRequestQueue {
	private static final ThreadLocal<IndexRequestQueue> QUEUE = new ThreadLocal<IndexRequestQueue>();

	/** The entities to index again, in the order asked for. */
	private final List<EntityHandle> entities = new ArrayList<EntityHandle>();

	/** The attachment urls to index (true) or to remove from the index (false), in the order asked for. */
	private final List<Object[]> attachments = new ArrayList<Object[]>();

	public static void set(IndexRequestQueue queue) {
		QUEUE.set(queue);
	}

	public static void clear() {
		QUEUE.remove();
	}

	/** The queue of the current request; a new one when the request has none. */
	public static IndexRequestQueue get() {
		if (QUEUE.get() == null) {
			QUEUE.set(new IndexRequestQueue());
		}
		return QUEUE.get();
	}

	public void indexImmediately(EntityHandle handle) {
		if (!entities.contains(handle)) {
			entities.add(handle);
		}
	}

	public void indexAttachment(EntityHandle handle, Attachment attachment, String url) {
		attachments.add(new Object[] { handle, url, Boolean.TRUE });
	}

	public void removeAttachment(EntityHandle handle, Attachment attachment, String url) {
		attachments.add(new Object[] { handle, url, Boolean.FALSE });
	}
}
