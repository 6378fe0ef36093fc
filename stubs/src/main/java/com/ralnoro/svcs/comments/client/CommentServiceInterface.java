/* Stand-in for the platform's comment service client interface. */
package com.ralnoro.svcs.comments.client;

import java.util.List;

public interface CommentServiceInterface {

	/** The comments on one object; never null. */
	List<Comment> find(long entityTypeId, String key);

	/** Stores a new comment with its attachments and returns its id. */
	long create(Comment comment);
}
