/* Stand-in for the platform's comment service client interface. */
package com.ralnoro.svcs.comments.client;

import com.ralnoro.svcs.attachments.client.Attachment;

import java.util.List;

public interface CommentServiceInterface {

	/** The comments on one object; never null. */
	List<Comment> find(long entityTypeId, String key);

	/** The comments on the objects of one type with these keys; never null. */
	List<Comment> find(long entityTypeId, List<String> keys);

	/** The comments on one object with this subject, as an ArrayList. */
	List<Comment> findWithSubject(long entityTypeId, String key, String subject);

	/** The comments on one object with this text. */
	List<Comment> findWithText(Long entityTypeId, String key, String text);

	/** The comment with its attachments, or null. */
	Comment getById(long id);

	boolean exists(long id);

	List<Attachment> getAttachmentsForComment(long id);

	/** Stores a new comment with its attachments and returns its id. */
	long create(Comment comment);
}
