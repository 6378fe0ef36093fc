/* Stand-in for the platform's comment administration client interface: changes and removals of comments. */
package com.ralnoro.svcs.comments.client;

public interface CommentAdminServiceInterface {

	/** Stores the comment's fields and its list of attachments. */
	void update(Comment comment);

	/** Stores the comment's fields; its stored attachments stay as they are when ignoreAttachments is set. */
	void update(Comment comment, boolean ignoreAttachments);

	/** Removes the comment with its attachments. */
	void delete(long id);

	/** Removes the comment, and its attachments when deleteAttachments is set. */
	void delete(long id, boolean deleteAttachments);
}
