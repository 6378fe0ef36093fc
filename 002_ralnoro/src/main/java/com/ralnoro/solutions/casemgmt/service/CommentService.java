package com.ralnoro.solutions.casemgmt.service;

import com.ralnoro.solutions.casemgmt.domain.EntityEvent;
import com.ralnoro.solutions.casemgmt.domain.EntityHandle;
import com.ralnoro.solutions.casemgmt.domain.EntityType;
import com.ralnoro.solutions.casemgmt.domain.EventAccumulator;
import com.ralnoro.solutions.casemgmt.domain.EventType;
import com.ralnoro.solutions.casemgmt.index.IndexRequestQueue;
import com.ralnoro.solutions.casemgmt.util.AppConstants;
import com.ralnoro.solutions.casemgmt.util.SecurityUtil;
import com.ralnoro.svcs.comments.client.Comment;
import com.ralnoro.svcs.comments.client.CommentAdminServiceInterface;
import com.ralnoro.svcs.comments.client.CommentServiceInterface;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Wraps the remote comment service: reads go through the plain client, while updates and deletes
 * go through the admin client.
 */
public class CommentService implements AppConstants
{
	private CommentServiceInterface remoteCommentService;
	private CommentAdminServiceInterface remoteCommentAdminService;

	public CommentService(CommentServiceInterface commentService,
		CommentAdminServiceInterface commentAdminService)
	{
		this.remoteCommentService = commentService;
		this.remoteCommentAdminService = commentAdminService;
	}
	
	public void addComments(EntityHandle handle, String comment, String subject)
	{
		addCommentImpl(handle, comment, subject, true);
	}
	
	/**
	 * The comment is written before the event is saved and queued. When sendNotification is false
	 * the event stays in the thread's accumulator until a later sendAllEvents call.
	 */
	private void addCommentImpl(EntityHandle handle, String comment, String subject, boolean sendNotification)
	{
		String commentAuthor = SecurityUtil.getCurrentUserId();
		createComment(commentAuthor, handle, comment, subject);
		
		EntityEvent event = registerEvent(handle, subject, EventType.ADD_COMMENT);
		
		EventAccumulator accumulator = EventAccumulator.getAccumulator();
		accumulator.addEvent(event);		
		if (sendNotification)
		{
			accumulator.sendAllEvents();
		}		
	}
	
	/**
	 * Each entity's event is only queued, and one sendAllEvents call at the end flushes them all.
	 * It still runs when the list is null or empty.
	 */
	public void addComments(List<EntityHandle> entities, String comment, String subject)
	{
		if (entities != null)
		{
			for (EntityHandle entity : entities) 
			{
				addCommentImpl(entity, comment, subject, false);
			}
		}
		
		EventAccumulator.getAccumulator().sendAllEvents();
	}
	
	/**
	 * Creates a comment entity in comment service for the given data and queues the entity for indexing.
	 * 
	 * @param author the comment author
	 * @param handle the entity to attach the comment to
	 * @param comment the comment text
	 * @param subject the comment subject
	 * @return the unique ID of the newly created comment
	 */
	private long createComment(String author, EntityHandle handle, String comment, String subject)
	{
		long key = handle.getKey();
		long objTypeID = handle.getEntityType().getEntityTypeID();

		Comment c = new Comment();
		c.setAuthor(author);
		c.setCreatedOn(new Date());
		c.setObjectId(Long.toString(key));
		c.setObjectType(objTypeID);
		c.setText(comment);
		c.setSubject(subject);
		
		// The lookup uses the type and object ID already set on c, so it matches exactly what will
		// be stored.
		List<Comment> newSubjectComments = (ArrayList)remoteCommentService.findWithSubject(c.getObjectType(), c.getObjectId(), subject);
		// the new comment is attached to the first top-level comment with the same subject
		if (!newSubjectComments.isEmpty())
		{
			// Only a top-level comment (parent 0) whose subject equals this one exactly can become
			// the parent. If none matches, the parent ID is left unset, not explicitly 0.
			for (Comment existingComment : newSubjectComments)
			{
				if (existingComment.getParentId() == 0)
				{
					// we have a subject match with a comment that does NOT have a parent
					if (subject.equals(existingComment.getSubject()))
					{
						c.setParentId(existingComment.getId());
						break;
					}
				}
			}
		}
		else
		{
			c.setParentId(0);
		}
				
		long newId = remoteCommentService.create(c);
		// Reindexing follows create, so the index reflects the new comment.
		IndexRequestQueue.get().indexImmediately(handle);
		return newId;
	}

	/**
	 * Gets the list of comments for the specified entities.
	 * @param keys list of entity keys
	 * @param objTypeID the object type ID of the comments
	 * @return a map where key = entity key, and value = list of comments
	 */
	public Map<String, List<Comment>> getComments(List<String> keys, long objTypeID)
	{
		// An empty key list skips the remote call. An entity with no comments gets no entry in the
		// map, rather than an empty list.
		List<?> objs = keys.isEmpty() ? Collections.emptyList() : remoteCommentService.find(objTypeID, keys);
		HashMap<String, List<Comment>> results = new HashMap<String, List<Comment>>();
		
		for (Object o : objs)
		{
			// Elements that are not Comment instances are silently dropped.
			if (o instanceof Comment)
			{
				Comment c = (Comment)o;
				String id = c.getObjectId();
				if (!results.containsKey(id))
				{
					results.put(id, new ArrayList<Comment>());
				}
				results.get(id).add(c);
			}
		}
		return results;
	}
	
	/**
	 * Gets the list of comments for the specified entity. This pulls comments directly from the comments service.
	 * @param key the entity key
	 * @param objTypeID the object type ID of the comments
	 * @return the comments of the entity
	 */
	public List<Comment> getComments(long key, long objTypeID)
	{
		List<?> objs = remoteCommentService.find(objTypeID, Long.toString(key));
		List<Comment> comments = new ArrayList<Comment>();
		
		for (Object o : objs)
		{
			if (o instanceof Comment)
			{
				comments.add((Comment)o);
			}
		}
		return comments;
	}
	
	/**
	 * Gets the count of comments for the specified entity. This pulls comments directly from the comments service.
	 * @param key the entity key
	 * @param objTypeID the object type ID of the comments
	 * @return the number of comments of the entity
	 */
	public int getCommentsCount(long key, long objTypeID)
	{
		// Fetches the full comment list just to count it, so each call costs one remote find.
		List<Comment> comments = getComments(key, objTypeID);
		return comments.size();
	}
	
	public Comment getComment(long commentID)
	{
		return remoteCommentService.getById(commentID);
	}
	
	/**
	 * A null result from getComment is not checked here, unlike in deleteComment.
	 */
	public void saveComment(EntityHandle handle, long commentID, String text, String subject)
	{
		Comment comment = getComment(commentID);
		comment.setSubject(subject);
		comment.setText(text);
		remoteCommentAdminService.update(comment);
		IndexRequestQueue.get().indexImmediately(handle);
	
		EntityEvent event = registerEvent(handle, subject, EventType.EDIT_COMMENT);
		
		EventAccumulator accumulator = EventAccumulator.getAccumulator();
		accumulator.addEvent(event);		
		accumulator.sendAllEvents();
	}
	
	/**
	 * The handle is rebuilt from the stored comment, because the caller passes only the ID.
	 * getObjectId must parse as a long.
	 */
	public void deleteComment(long commentID)
	{
		Comment comment = getComment(commentID);
		if (null != comment)
		{
			remoteCommentAdminService.delete(commentID, true);
			
			long key = Long.parseLong(comment.getObjectId());
			long objectTypeId = comment.getObjectType();
			EntityHandle handle = new EntityHandle(EntityType.findByObjectTypeId(objectTypeId),key);
		
			EntityEvent event = registerEvent(handle, comment.getSubject(), EventType.DELETE_COMMENT);
			
			EventAccumulator accumulator = EventAccumulator.getAccumulator();
			accumulator.addEvent(event);
			accumulator.sendAllEvents();
		}			
	}
		
	/**
	 * The event is persisted here, before the caller queues it for sending.
	 */
	private EntityEvent registerEvent(EntityHandle handle, String subject, EventType eventType)
	{
		EntityEvent event = eventType.createEventWithArgs(handle, subject);
		event.saveEvent();
		return event;
	}
}
