/* Stand-in for the platform's comment service: keeps the comments it is given in memory; their attachments go to the attachment store under entity type 6 with the comment id as key. */
package com.ralnoro.svcs.comments.client;

import com.ralnoro.svcs.attachments.client.Attachment;
import com.ralnoro.svcs.attachments.client.MemoryAttachmentService;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class MemoryCommentService implements CommentServiceInterface, CommentAdminServiceInterface {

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
				result.add(copy(c));
			}
		}
		return result;
	}

	@Override
	public synchronized List<Comment> find(long entityTypeId, List<String> keys) {
		List<Comment> result = new ArrayList<Comment>();
		for (String key : keys) {
			result.addAll(find(entityTypeId, key));
		}
		return result;
	}

	@Override
	public synchronized List<Comment> findWithSubject(long entityTypeId, String key, String subject) {
		ArrayList<Comment> result = new ArrayList<Comment>();
		for (Comment c : find(entityTypeId, key)) {
			if (subject != null && subject.equals(c.getSubject())) {
				result.add(c);
			}
		}
		return result;
	}

	@Override
	public synchronized List<Comment> findWithText(Long entityTypeId, String key, String text) {
		List<Comment> result = new ArrayList<Comment>();
		for (Comment c : find(entityTypeId, key)) {
			if (text != null && text.equals(c.getText())) {
				result.add(c);
			}
		}
		return result;
	}

	@Override
	public synchronized Comment getById(long id) {
		Comment c = comments.get(id);
		return c == null ? null : copy(c);
	}

	@Override
	public synchronized boolean exists(long id) {
		return comments.containsKey(id);
	}

	@Override
	public List<Attachment> getAttachmentsForComment(long id) {
		return attachmentService.find(COMMENT_ENTITY_TYPE_ID, Long.toString(id));
	}

	@Override
	public synchronized long create(Comment comment) {
		comment.setId(++lastId);
		comments.put(comment.getId(), copy(comment));
		for (Attachment a : comment.getAttachments()) {
			if (attachmentService.getById(a.getId()) == null) {
				attachmentService.store(COMMENT_ENTITY_TYPE_ID, Long.toString(comment.getId()), a);
			}
		}
		return comment.getId();
	}

	@Override
	public void update(Comment comment) {
		update(comment, false);
	}

	@Override
	public synchronized void update(Comment comment, boolean ignoreAttachments) {
		if (!comments.containsKey(comment.getId())) {
			throw new IllegalArgumentException("No comment " + comment.getId());
		}
		comments.put(comment.getId(), copy(comment));
		if (!ignoreAttachments) {
			String key = Long.toString(comment.getId());
			List<Long> kept = new ArrayList<Long>();
			for (Attachment a : comment.getAttachments()) {
				kept.add(attachmentService.getById(a.getId()) == null ? attachmentService.store(COMMENT_ENTITY_TYPE_ID, key, a) : a.getId());
			}
			for (Attachment a : attachmentService.find(COMMENT_ENTITY_TYPE_ID, key)) {
				if (!kept.contains(a.getId())) {
					attachmentService.delete(a.getId());
				}
			}
		}
	}

	@Override
	public void delete(long id) {
		delete(id, true);
	}

	@Override
	public synchronized void delete(long id, boolean deleteAttachments) {
		comments.remove(id);
		if (deleteAttachments) {
			for (Attachment a : getAttachmentsForComment(id)) {
				attachmentService.delete(a.getId());
			}
		}
	}

	/** A copy with the attachments of the attachment store. */
	private Comment copy(Comment c) {
		Comment copy = new Comment();
		copy.setId(c.getId());
		copy.setObjectId(c.getObjectId());
		copy.setObjectType(c.getObjectType());
		copy.setText(c.getText());
		copy.setAuthor(c.getAuthor());
		copy.setCreatedOn(c.getCreatedOn());
		copy.setSubject(c.getSubject());
		copy.setParentId(c.getParentId());
		copy.setAttachments(c.getId() == 0 ? new ArrayList<Attachment>(c.getAttachments()) : getAttachmentsForComment(c.getId()));
		return copy;
	}
}
