/*
 * Extends the generic comment servlet with permission checks, event recording and search-index
 * updates for comments and attachments on cases, incidents, parties, reports and e-files.
 * addComment, updateComment and deleteComment first check the caller through the canUser* methods,
 * which all depend on canUserView and therefore on the injected AttachmentSecurityModel. They then
 * call the base class and record what changed through saveEvent and IndexRequestQueue. An update
 * with empty text counts as a delete, so it needs delete rights and records delete events. Dates
 * sent back as JSON use the locale's preferred date-time pattern.
 */
package com.ralnoro.solutions.casemgmt.cpb.component.comments;

import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.ralnoro.fraud.commons.webapp.servlet.GenericCommentServlet;
import com.ralnoro.fsd.shared.util.StringUtil;
import com.ralnoro.solutions.casemgmt.domain.AppObjectTypes;
import com.ralnoro.solutions.casemgmt.domain.EntityEvent;
import com.ralnoro.solutions.casemgmt.domain.EntityHandle;
import com.ralnoro.solutions.casemgmt.domain.EntityType;
import com.ralnoro.solutions.casemgmt.domain.EventAccumulator;
import com.ralnoro.solutions.casemgmt.domain.EventType;
import com.ralnoro.solutions.casemgmt.index.IndexRequestQueue;
import com.ralnoro.solutions.casemgmt.service.ServiceLocator;
import com.ralnoro.solutions.casemgmt.util.Capability;
import com.ralnoro.solutions.casemgmt.util.SecurityUtil;
import com.ralnoro.solutions.casemgmt.util.UserDisplayUtil;
import com.ralnoro.solutions.casemgmt.web.util.AttachmentSecurityModel;
import com.ralnoro.solutions.casemgmt.web.util.WebUtil;
import com.ralnoro.solutions.cpb.util.DateUtil;
import com.ralnoro.svcs.attachments.client.Attachment;
import com.ralnoro.svcs.comments.client.Comment;

import java.lang.reflect.Type;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;

public class AppCommentServlet extends GenericCommentServlet {
    
  private static final long serialVersionUID = -135490006631717679L;
	
  private final static Logger LOGGER = Logger.getLogger(AppCommentServlet.class);
  /**
   * Injected through setSecurityModel; canUserView dereferences it, so it must be set before any
   * permission check runs.
   */
  private AttachmentSecurityModel securityModel;
  
  public void setSecurityModel(AttachmentSecurityModel model) {
  	this.securityModel = model;
  }

  @Override
  public String getAuthor(HttpServletRequest request) {
    // The author is the current user's display name and the request is not consulted, which is why
    // the edit and delete checks can pass null.
    String author = UserDisplayUtil.getUserDisplayName(SecurityUtil.getCurrentUserId());
    return author;
  }

  @Override
  public String getDateFormat(Locale l) {
	return DateUtil.getPreferredDateTimeDisplayPattern(l);
  }
  
  /**
   * The subject of a reply arrives XML-encoded, so it is decoded here before use.
   *
   * @param c the comment whose subject may need decoding
   */
  private void possiblyFixSubject(Comment c) {
	  
	  // Only replies, which have a parent ID greater than zero, are decoded; top-level subjects
	  // are stored as received.
	  if (c.getParentId() > 0) {
		  
		  String subject = c.getSubject();
		  
		  String fixedSubject = StringUtil.getXmlDecode(subject);
		  c.setSubject(fixedSubject);
	  }
  }
  
  @Override
  protected long addComment(Comment c) {
	  possiblyFixSubject(c);
    if (canUserAdd(c.getObjectType(), c.getObjectId())) {
      long id = super.addComment(c);
      // The new ID is stored on the comment because the attachment event lookup below finds the
      // attachments by c.getId().
      c.setId(id);

      // Submit an event for indexing only if the comment is NOT empty.
      //   A comment can be empty when there are only attachments.
      if (c.getText().length() > 0) {
        saveCommentEventAndReindex(c, EventType.ADD_COMMENT, null);
      }
      // Attachment events are recorded separately from the comment event, so a comment that has
      // only attachments still produces events.
      if(c.getAttachments() != null && c.getAttachments().size()>0)
          saveAttachmentsEventAndReindex(c, EventType.ADD_ATTACHMENT);

      return id;
    } else {
      return -1;
    }
	
  }

  @Override
  protected void updateComment(Comment c, boolean ignoreAttachments) {
	updateComment(c, ignoreAttachments, null);  
  }
  
  @Override
  protected void updateComment(Comment c, boolean ignoreAttachments, String oldText) {
	possiblyFixSubject(c);
    // Empty text marks a pseudo-delete. For example, saving "" requires canUserDelete, while
    // saving "fixed typo" requires canUserEdit.
    boolean isPseudoDelete = c.getText().length() == 0;
    if (!isPseudoDelete && canUserEdit(c)
        || isPseudoDelete && canUserDelete(c)) {
      // The two-argument base update is used, so oldText serves only the event description below.
      super.updateComment(c, ignoreAttachments);

      if (isPseudoDelete) {
        if (c.getAttachments() != null && c.getAttachments().size() > 0) {
          saveAttachmentsEventAndReindex(c, EventType.DELETE_ATTACHMENT);
        }
        // The current text is empty here, so oldText supplies the description; if oldText is null
        // the description ends in "subject - ".
        saveCommentEventAndReindex(c, EventType.DELETE_COMMENT, oldText);
      } else {
        saveCommentEventAndReindex(c, EventType.EDIT_COMMENT, null);

        if (c.getAttachments() != null && c.getAttachments().size() > 0)
          saveAttachmentsEventAndReindex(c, EventType.ADD_ATTACHMENT);
      }
    }
  }

  @Override
  protected void deleteComment(long commentID) {
    // The comment is fetched before deletion so its attachments, subject and text are still
    // available for the events.
    Comment c = getComment(commentID);
    if (canUserDelete(c)) {
        // Attachment events are recorded while the attachments can still be looked up, before
        // super.deleteComment removes the comment.
        if ((c.getAttachments() != null) && (c.getAttachments().size() > 0))
        	saveAttachmentsEventAndReindex(c, EventType.DELETE_ATTACHMENT);

        super.deleteComment(commentID);
        saveCommentEventAndReindex(c, EventType.DELETE_COMMENT, null);
    }
  }

  @Override
  protected long addAttachment(Attachment a, Comment c) {
	possiblyFixSubject(c);
    long id = super.addAttachment(a, c);
    a.setId(id);
    return a.getId();
  }

  @Override
  protected void deleteAttachment(long attachmentID, Comment c) {
    Attachment a = getAttachment(attachmentID);
    // The delete event and index removal use the attachment fetched before the base class deletes
    // it.
    saveAttachmentEventAndReindex(getEntityHandle(c), a,
                                  EventType.DELETE_ATTACHMENT);
    super.deleteAttachment(attachmentID, c);
  }

  @Override
  public boolean canUserAdd(long type) {
    
    // Unrecognised object type IDs map to null and are refused.
    AppObjectTypes objectType = getObjectType(type);
    if (objectType == null) {
      return false;
    }
    
    switch(objectType) {
    case CASE_OBJECT_TYPE_ID:
      return Capability.Add_Comment_To_Any_Case_Anytime.isCurrentUserCapable();
    case INCIDENT_OBJECT_TYPE_ID:
      return Capability.Add_Comment_To_Any_Incident.isCurrentUserCapable();
    case PARTY_OBJECT_TYPE_ID:
      return Capability.Add_Comment_To_Any_Party.isCurrentUserCapable();
    case REPORT_OBJECT_TYPE_ID:
      return Capability.Add_Comment_To_Any_Report.isCurrentUserCapable();
    case EFILE_OBJECT_TYPE_ID:
      return Capability.Add_Comment_To_Any_EFile.isCurrentUserCapable();
    default:
      return false;
    }
  }
  
  @Override
  public boolean canUserAdd(long type, String id) {
    // Adding needs both the type-level capability and the right to view the specific object.
    boolean canAdd = canUserAdd(type) && canUserView(type, id);
    return canAdd;
  }

  @Override
  public boolean canUserView(long entityTypeID, String entityID) {
	// The object ID must parse as a long, or Long.parseLong throws NumberFormatException.
	return securityModel.allowPrivilegedAction("display", EntityType.findByObjectTypeId(entityTypeID), Long.parseLong(entityID));  
  }

  /**
   * Checks to see whether comment has been created by you and whether you have the right capabilities.
   * Note that user cannot delete until they can view the object.
   */
  @Override
  public boolean canUserDelete(Comment c) {

    AppObjectTypes objType = getObjectType(c.getObjectType());
    if (objType == null) {
      return false;
    }
    
    if (!canUserView(c.getObjectType(), c.getObjectId())) {
      return false;
    }
    // Ownership is decided by a case-insensitive match between the stored author and the current
    // user's display name.
    boolean isMyComment = c.getAuthor().equalsIgnoreCase(getAuthor(null));
    switch(objType) {
    case CASE_OBJECT_TYPE_ID:
      // For example, a user may delete their own case comment with Delete_My_Case_Comment, or any
      // case comment with Delete_Any_Case_Comment.
      return (isMyComment &&
              Capability.Delete_My_Case_Comment.isCurrentUserCapable()) ||
             Capability.Delete_Any_Case_Comment.isCurrentUserCapable();
    case INCIDENT_OBJECT_TYPE_ID:
      return (isMyComment &&
              Capability.Delete_My_Incident_Comment.isCurrentUserCapable()) ||
             Capability.Delete_Any_Incident_Comment.isCurrentUserCapable();
    case PARTY_OBJECT_TYPE_ID:
      return (isMyComment &&
              Capability.Delete_My_Party_Comment.isCurrentUserCapable()) ||
             Capability.Delete_Any_Party_Comment.isCurrentUserCapable();
    case REPORT_OBJECT_TYPE_ID:
      return (isMyComment &&
              Capability.Delete_My_Report_Comment.isCurrentUserCapable()) ||
             Capability.Delete_Any_Report_Comment.isCurrentUserCapable();
    case EFILE_OBJECT_TYPE_ID:
      return (isMyComment &&
              Capability.Delete_My_EFile_Comment.isCurrentUserCapable()) ||
             Capability.Delete_Any_EFile_Comment.isCurrentUserCapable();
    default:
      return false;
    }
  }

  /**
   * Checks to see whether comment has been created by you.
   * Note that user cannot edit until they can view the object.
   */
  @Override
  public boolean canUserEdit(Comment c) {
    return c.getAuthor().equalsIgnoreCase(getAuthor(null)) &&
           canUserView(c.getObjectType(), c.getObjectId());
  }

  private AppObjectTypes getObjectType(long type) {
    return AppObjectTypes.parseAppObjectTypes(type);
  }
  
  private void saveCommentEventAndReindex(Comment c, EventType eventType, String oldText) {
    EntityHandle handle = getEntityHandle(c);
    // The event text is "subject - text", with oldText replacing the text when it is given.
    saveEvent(handle, eventType, c.getSubject()+" - "+ (oldText ==null?c.getText():oldText));
    IndexRequestQueue.get().indexImmediately(handle);
  }

  private void saveAttachmentsEventAndReindex(Comment c, EventType eventType) {
	EntityHandle handle = getEntityHandle(c);
    // Every attachment returned for the comment's ID gets its own event and index change.
    for (Attachment a : ServiceLocator.getAttachmentService()
                                      .getAttachments(c.getId(),
                                                      6L))
      saveAttachmentEventAndReindex(handle, a, eventType);
  }

  private void saveAttachmentEventAndReindex(EntityHandle handle, Attachment a, EventType eventType) {
	// The description on the passed attachment object is cleared before WebUtil builds the event
	// text, so that text is built without it.
	a.setDescription(null);
	String eventDesc = WebUtil.getAttachmentEventDescription(a);
	
	saveEvent(handle, eventType, eventDesc);
    String url =
      ServiceLocator.getAttachmentService().determineAttachmentURL(handle, a);
    // Only ADD_ATTACHMENT and DELETE_ATTACHMENT change the index; any other type has already been
    // saved as an event and is only logged.
    if (eventType == EventType.ADD_ATTACHMENT)
      IndexRequestQueue.get().indexAttachment(handle, a, url);
    else if (eventType == EventType.DELETE_ATTACHMENT) 
      IndexRequestQueue.get().removeAttachment(handle, a, url);
    else
      LOGGER.error("Unknown event type when saving attachment: " + eventType);
  }

  private void saveEvent(EntityHandle handle, EventType eventType, String subject) {
    // Each event is saved, then added to the accumulator, and the accumulator immediately sends
    // all the events it holds.
    EntityEvent event = eventType.createEventWithArgs(handle, subject);
    event.saveEvent();
    EventAccumulator accumulator = EventAccumulator.getAccumulator();
    accumulator.addEvent(event);
    accumulator.sendAllEvents();
  }

  private EntityHandle getEntityHandle(Comment c) {
    long objectType = c.getObjectType();
    // The comment's object ID must be numeric, because it becomes the handle's long key.
    long objectId = Long.parseLong(c.getObjectId());
    return new EntityHandle(EntityType.findByObjectTypeId(objectType),
                            objectId);
  }
  
  @Override
  protected String createAttachmentDescription(Attachment a) {
    // Produces "creator | type_id", for example "u1 | 3_42" for creator u1, object type 3 and
    // object 42.
    return a.getCreator() + " | " + a.getObjectType() + "_" + a.getObjectId();
  }

  @Override
  protected JsonSerializer<Date> createDateSerializer(Locale locale) {
    return new AppCommentSerializer(locale);
  }
  
  /**
   * The class is non-static so it can call the outer servlet's getDateFormat.
   */
  private class AppCommentSerializer implements JsonSerializer<Date> {
    
    Locale locale;
    public AppCommentSerializer(Locale locale) {
      this.locale = locale;
    }
    
    @Override
    public JsonElement serialize(Date date, Type type, JsonSerializationContext jsonSerializationContext) {
      // A new SimpleDateFormat is created for each call because SimpleDateFormat is not
      // thread-safe and must not be shared.
      DateFormat dateFormat = new SimpleDateFormat(AppCommentServlet.this.getDateFormat(locale), locale);
      String dateFormatAsString = dateFormat.format(date);
      return new JsonPrimitive(dateFormatAsString);
    }
  }
}
