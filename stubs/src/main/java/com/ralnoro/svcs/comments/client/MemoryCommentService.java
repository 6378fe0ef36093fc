/* Stand-in for the platform's comment service: keeps the comments it is given in memory; their attachments go to the attachment store under entity type 6 with the comment id as key. */
package com.ralnoro.svcs.comments.client;

import com.ralnoro.svcs.attachments.client.Attachment;
import com.ralnoro.svcs.attachments.client.MemoryAttachmentService;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class MemoryCommentService implements CommentServiceInterface {

	/** The entity type id under which attachments of comments are kept. */
	private static final long COMMENT_ENTITY_TYPE_ID = 6L;

	private final Map<Long, Comment> comments = new LinkedHashMap<Long, Comment>();

	private final MemoryAttachmentService attachmentService;

	private long lastId = 0;

	public MemoryCommentService(MemoryAttachmentService attachmentService) {
		this.attachmentService = attachmentService;
	}

	@Override
	public synchronized List<Comment> find(long entityTypeId, String key) {
		List<Comment> result = new ArrayList<Comment>();
		for (Comment c : comments.values()) {
			if (c.getObjectType() == entityTypeId && key.equals(c.getObjectId())) {
				result.add(c);
			}
		}
		return result;
	}

	@Override
	public synchronized long create(Comment comment) {
		comment.setId(++lastId);
		comments.put(comment.getId(), comment);
		for (Attachment a : comment.getAttachments()) {
			attachmentService.store(COMMENT_ENTITY_TYPE_ID, Long.toString(comment.getId()), a);
		}
		return comment.getId();
	}
}
