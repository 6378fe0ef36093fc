/*
 * Serves comment threads attached to application objects over HTTP POST. doPost sets UTF-8 and
 * no-cache headers, then processForm branches on the action parameter: delete a comment, look a
 * comment up as JSON, remove attachments, add a comment, or update one. With no known action it
 * either saves a multipart post with uploaded files or returns the object's threads as JSON. The
 * comment, comment admin and attachment services are fetched once in init and kept as servlet
 * context attributes, which later calls read back. A comment whose subject is not yet used on its
 * object goes under a new empty topic. Changing a subject moves a comment under a matching topic
 * or a new empty one. Subclasses supply the author and the three-argument update, and may narrow
 * the permission hooks, which allow by default.
 */
package com.ralnoro.fraud.commons.webapp.servlet;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.ralnoro.common.components.SpringComponentFacade;
import com.ralnoro.fraud.commons.beans.CommentThread;
import com.ralnoro.fraud.commons.beans.MutableComment;
import com.ralnoro.fraud.commons.util.GenericComparator;
import com.ralnoro.fraud.commons.webapp.servlet.util.MultiPartSanitizer;
import com.ralnoro.svcs.attachments.client.Attachment;
import com.ralnoro.svcs.attachments.client.AttachmentServiceInterface;
import com.ralnoro.svcs.comments.client.Comment;
import com.ralnoro.svcs.comments.client.CommentAdminServiceInterface;
import com.ralnoro.svcs.comments.client.CommentServiceInterface;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.regex.Pattern;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileItemFactory;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.log4j.Logger;

/**
 * A servlet that allows viewing, adding, updating and deleting comments and
 * their attachments on objects of the application. Comments are connected to
 * objects by the unique id and object type of the objects whose comments are
 * being defined.
 */

public abstract class GenericCommentServlet extends HttpServlet {

    private static final long serialVersionUID = 7098027352496894904L;
    private static final Logger logger = Logger.getLogger(GenericCommentServlet.class);
    protected static final String KEYPREFIX = "";
    /**
     * Names under which the three services are both looked up through the Spring facade and stored
     * as servlet context attributes.
     */
    protected static final String ATTACHMENTSERVICE = "attachmentService";
    protected static final String COMMENTSERVICE = "commentService";
    protected static final String COMMENTADMINSERVICE = "commentAdminService";
    /**
     * Names of the request parameters and multipart form fields that the handlers below read.
     */
    protected static final String COMMENTID = "commentId";
    protected static final String OBJECTID = "objectId";
    protected static final String OBJECTTYPE = "objectType";
    protected static final String OBJECTNAME = "objectName";
    protected static final String PARENTID = "parentId";
    protected static final String AUTHOR = "author";
    protected static final String TEXT = "text";
    protected static final String SUBJECT = "subject";
    protected static final String ID = "id";
    /**
     * NEWCOMMENT, DELETECOMMENT, DELETEATTACHMENTS, UPDATE and HASATTACHMENTS are values of the
     * action parameter that select a branch in processForm; any other value, or none, falls
     * through to the multipart save or the JSON listing.
     */
    protected static final String NEWCOMMENT = "new";
    protected static final String DELETECOMMENT = "deleteComment";
    protected static final String DELETEATTACHMENTS = "deleteAttachments";
    /**
     * Parameter holding a JSON array of attachment ids to remove, such as [5,9].
     */
    protected static final String ATTACHMENTS = "attachments";
    protected static final String ACTION = "action";
    protected static final String UPDATE = "update";
    protected static final String HASATTACHMENTS = "hasAttachments";
    protected static final String ISNEWCOMMENT = "isNewComment";

    private static final ThreadLocal<String> actionTL = new ThreadLocal<String>();

    /*
     * (non-Javadoc)
     * 
     * @see javax.servlet.GenericServlet#init()
     */
    @Override
    public void init() throws ServletException {
        // Stores each service in the servlet context so that the private getters and
        // retrieveComments can read it on every request; the container calls init before any
        // request reaches doPost.
        ServletContext context = getServletContext();
        context.setAttribute(ATTACHMENTSERVICE, SpringComponentFacade.getInstance().getComponent(ATTACHMENTSERVICE));
        context.setAttribute(COMMENTSERVICE, SpringComponentFacade.getInstance().getComponent(COMMENTSERVICE));
        context.setAttribute(COMMENTADMINSERVICE,
                SpringComponentFacade.getInstance().getComponent(COMMENTADMINSERVICE));
    }

    /**
     * The abstract method that will be used by the framework to get the author.
     * 
     */
    public abstract String getAuthor(HttpServletRequest request);

    /**
     * Returns if the current user can edit a given Comment.
     * 
     * @param c
     *            The Comment that is being checked
     * @return
     */
    public boolean canUserEdit(Comment c) {
        // Default allows any comment to be edited; the result also becomes the edit flag on each
        // MutableComment built by organizeComments.
        return true;
    }

    /**
     * Returns if the current user can delete a given Comment.
     * 
     * @param c
     *            The Comment that is being checked
     * @return
     */
    public boolean canUserDelete(Comment c) {
        // Default allows deletion; besides the deleteComment action, this hook gates the
        // pseudo-delete in the plain update branch and sets the delete flag on each listed
        // comment.
        return true;
    }

    /**
     * Returns if the current user can add a comment to a given object type.
     * 
     * @param objectType
     *            The long type of object that is being checked
     * @return Boolean indicating their add permission.
     */
    public boolean canUserAdd(long objectType) {
        // Default allows adding to any object type; processForm reaches it only through the
        // two-argument overload, unless that overload is overridden.
        return true;
    }

    /**
     * Returns if the current user can view a given object type's comment list.
     * Defaults to true.
     * 
     * 
     * @param objectType
     *            The long type of object that is being checked
     * @param objectId
     *            The objectId that is being checked
     * @return Boolean indicating their view permission.
     */
    public boolean canUserView(long objectType, String objectId) {
        // Default allows viewing; the JSON listing checks it before calling retrieveComments and
        // again inside it, so a refusal at the first check gives a 403 rather than an empty list.
        return true;
    }

    /**
     * Returns if the current user can add a comment to a given object type and
     * objectId. Defaults to canUserAdd(long). May need to override if
     * permission is tied to objectId as well as type.
     * 
     * @param objectType
     *            The long type of object that is being checked
     * @param objectId
     *            The unique string value of the object being checked
     * @return Boolean indicating their add permission.
     */
    public boolean canUserAdd(long objectType, String objectId) {
        // Every add check in processForm calls this form, so a subclass that overrides only the
        // one-argument form still takes effect here.
        return canUserAdd(objectType);
    }

    /**
     * Returns the default SimpleDateFormat string.
     * 
     * @return Date format for the comments in javascript
     */

    public String getDateFormat(Locale l) {
        // Default ignores the locale and returns one fixed pattern; CommentSerializer calls this
        // for each Date it writes, so an override changes every date in the JSON responses.
        return "yyyy-MM-dd HH:mm:ss";
    }

    protected Comment getComment(long commentID) {
        // Thin wrappers over the services read from the servlet context; being protected,
        // subclasses can override them to route persistence elsewhere.
        return getCommentService().getById(commentID);
    }

    protected long addComment(Comment c) {
        // Returns the id the comment service assigns; createDummyTopic relies on this id to set
        // the parent of the comment filed under the new topic.
        return getCommentService().create(c);
    }

    protected void updateComment(Comment c) {
        // Passes ignoreAttachments as true; the deleteAttachments action calls this after the
        // removed files were already deleted through the attachment service.
        updateComment(c, true);
    }

    /**
     * Both update paths call this form with the comment's text from before the change, and both
     * pass ignoreAttachments as true; subclasses must supply it.
     */
    protected abstract void updateComment(Comment c, boolean ignoreAttachments, String oldText);

    protected void updateComment(Comment c, boolean ignoreAttachments) {
        getCommentAdminService().update(c, ignoreAttachments);
    }

    protected void deleteComment(long commentID) {
        getCommentAdminService().delete(commentID);
    }

    protected Attachment getAttachment(long attachmentID) {
        // Uses the force-refresh lookup, not the plain getById used in addAttachmentsToComment.
        return getAttachmentService().getByIdForceRefresh(attachmentID);
    }

    protected long addAttachment(Attachment a, Comment c) {
        // Appends the attachment to the comment object and returns the attachment's current id
        // without calling any service.
        c.addAttachment(a);
        return a.getId();
    }

    protected void deleteAttachment(long attachmentID, Comment c) {
        // The comment argument is not consulted; only the attachment service delete is called.
        getAttachmentService().delete(attachmentID);
    }

    /**
     * Creates a Comment object from a Map of sanitized form fields, whereby the
     * map key corresponds with the name of the field in the html form. All
     * values are read as String and thus should be converted back if need be.
     * 
     * @param formFields
     *            The map of form fields imply form name / form value pairs
     * @return
     */
    private Comment createComment(Map<String, Object> formFields) {
        // SUBJECT, OBJECTID, AUTHOR and TEXT must each map to a non-null value, or toString throws
        // NullPointerException; the subject is cut to 255 characters, so a 300-character subject
        // keeps characters 0 to 254.
        String subject = formFields.get(SUBJECT).toString();
        if (subject.length() > 255) {
            subject = subject.substring(0, 255);
        }

        Comment c = new Comment();
        c.setObjectId(formFields.get(OBJECTID).toString());
        c.setObjectType(getObjectType(formFields));
        c.setSubject(subject);
        c.setAuthor(formFields.get(AUTHOR).toString());
        // Creation time is the server's current time, not a form value; dummy topics and moved
        // comments are later dated relative to it.
        c.setCreatedOn(new Date());
        c.setText(formFields.get(TEXT).toString());

        // Parent id becomes 0, making the comment a topic, when the field is absent or null or
        // holds undefined in any letter case; otherwise it is parsed, so 42 gives parent 42 and a
        // non-numeric value throws NumberFormatException.
        String sParentId = null;
        Long parentId;
        try {
            sParentId = formFields.get(PARENTID).toString();
        } catch (NullPointerException e) {
            // we don't care if we don't find the certain key
            parentId = 0L;
            return c;
        } finally {
            // This block runs on both the normal path and the early return from the catch, so the
            // parent id is set on either path unless parsing throws.
            if ((sParentId != null) && (!sParentId.equalsIgnoreCase("undefined"))) {
                parentId = Long.parseLong(sParentId);
            } else {
                parentId = 0L;
            }
            c.setParentId(parentId);
        }

        return c;
    }

    /**
     * Creates an attachment record with a single item from a multi part upload.
     * 
     * @param item
     *            The FileItem from the multi part upload
     * @param formFields
     *            Sanitized form fields from the multi part post.
     * @param request
     *            The request, used to determine the creator.
     * @return Attachment created record.
     */
    private Attachment createAttachment(FileItem item, Map<String, Object> formFields, HttpServletRequest request) {
        Attachment a = new Attachment();

        // Strips any client-side directory by turning backslashes into slashes and keeping what
        // follows the last slash: C:\docs\a.pdf becomes a.pdf, while a bare a.pdf has index -1 and
        // stays whole.
        int i = item.getName().replace('\\', '/').lastIndexOf("/");
        String fileName = i >= 0 ? item.getName().substring(i + 1) : item.getName();
        // With object id 123 and that file, the stored URL is 0_123/a.pdf; a missing OBJECTID
        // makes the setObjectId call below throw NullPointerException.
        a.setUrl("0_" + formFields.get(OBJECTID) + "/" + fileName);

        a.setCreatedOn(new Date());
        a.setName(fileName);
        // The upload's declared content type fills both the document type and the content type,
        // and item.get reads the whole file into a byte array as the contents.
        a.setDocType(item.getContentType());
        a.setContentsType(item.getContentType());
        a.setContents(item.get());
        a.setObjectId(formFields.get(OBJECTID).toString());
        a.setObjectType(getObjectType(formFields));
        // Type keeps the raw objectType text, while objectType holds the parsed number, which is 0
        // when the text is missing or not numeric.
        a.setType((String) formFields.get(OBJECTTYPE));
        a.setCreator(getAuthor(request));
        // Set last because the description is built from the creator, creation time, object type
        // and object id assigned above.
        a.setDescription(createAttachmentDescription(a));

        return a;
    }

    /**
     * Formats the description amongst an Attachment object.
     * 
     * @param a
     *            The Attachment object whose description you wish to populate
     * @return The formatted string representing a Attachment object's
     *         description
     */
    protected String createAttachmentDescription(Attachment a) {
        // Joins creator, creation time, numeric object type and object id; for type 3 and object
        // 123 the string ends with 3_123.
        return a.getCreator() + " | " + a.getCreatedOn() + " | " + a.getObjectType() + "_" + a.getObjectId();
    }

    /**
     * Returns an organized set of the comments you've requested.
     * 
     * @param objectType
     *            Object type to retrieve.
     * @param objectId
     *            Unique id of the object to retrieve comments about.
     * @return
     */
    public Set<CommentThread> retrieveComments(Long objectType, String objectId) {
        List<Comment> comments;
        // Reads the comment service from the context directly rather than through
        // getCommentService; both return the same attribute.
        ServletContext context = this.getServletContext();

        CommentServiceInterface commentService = (CommentServiceInterface) context
                .getAttribute(GenericCommentServlet.COMMENTSERVICE);

        // A refused viewer gets an empty list, so the result is an empty set rather than an error.
        if (canUserView(objectType, objectId)) {
            comments = commentService.find(objectType, objectId);
        } else {
            comments = Collections.emptyList();
        }

        // Each comment costs one extra service call to load its attachments, so a listing of n
        // comments makes one find plus n lookups.
        for (Comment comment : comments) {
            comment.setAttachments(commentService.getAttachmentsForComment(comment.getId()));
        }

        return organizeComments(comments);
    }

    /**
     * Organizes the comments into threads according to their parent ID.
     * 
     * @param comments
     *            An unorganized list of comments.
     * @return
     */
    public Set<CommentThread> organizeComments(List<Comment> comments) {
        // Make comments into an organized set based on parent id
        Map<Long, CommentThread> _comments = new TreeMap<Long, CommentThread>();

        // Replies can attach only once their topic's thread is already in the map, so this relies
        // on the sort by getParentId placing topics, whose parent id is 0, ahead of replies.
        GenericComparator<Comment> parentIdComparator = new GenericComparator<Comment>("getParentId", true);
        Collections.sort(comments, parentIdComparator);

        for (Comment c : comments) {
            // Parent id 0 marks a topic, which starts a thread keyed by its topic id; each comment
            // is wrapped with the current user's delete and edit rights so the client can show or
            // hide controls.
            if (c.getParentId() == 0) {
                MutableComment mc = new MutableComment(c, canUserDelete(c), canUserEdit(c));
                CommentThread thread = new CommentThread(mc);
                _comments.put(thread.getTopicId(), thread);
            } else {
                // A reply whose parent id matches no thread key is left out of the result without
                // notice.
                CommentThread thread = _comments.get(c.getParentId());
                if (thread != null) {
                    MutableComment mc = new MutableComment(c, canUserDelete(c), canUserEdit(c));
                    thread.addComment(mc);
                }
            }
        }

        // Threads are ordered newest activity first; a TreeSet treats a comparator result of zero
        // as a duplicate, so two threads that compare equal keep only one entry.
        GenericComparator<CommentThread> comparator = new GenericComparator<CommentThread>("getNewestPostDate", true);
        comparator.setAscending(false);

        Set<CommentThread> threads = new TreeSet<CommentThread>(comparator);
        threads.addAll(_comments.values());

        return threads;
    }

    private void processForm(HttpServletRequest request, HttpServletResponse response) throws FileUploadException,
            IOException {
        // Branches are tried in the order shown by exact match on this value; only the look-up,
        // listing and multipart branches write a body, so the delete, new and plain update
        // branches return an empty body with the default status.
        String action = request.getParameter(ACTION);

        if (action != null && action.equals(DELETECOMMENT)) {
            // A missing or non-numeric id throws NumberFormatException, which doPost does not
            // catch.
            Long id = Long.parseLong(request.getParameter(ID));
            CommentServiceInterface commentService = this.getCommentService();
            Comment c = commentService.getById(id);

            // Because && short-circuits, canUserDelete runs only after exists succeeds, and
            // nothing is deleted unless both checks pass.
            if (commentService.exists(id) && canUserDelete(c)) {
                deleteComment(id);
            }
        } else if (action != null && action.equals(HASATTACHMENTS)) {
            CommentServiceInterface commentService = this.getCommentService();
            // Without isNewComment the comment is found by id; with it, the comment is found by
            // object, text and subject, which locates a comment whose id the client does not hold.
            String isNewComment = request.getParameter(ISNEWCOMMENT);

            Gson gson = new GsonBuilder().registerTypeAdapter(Date.class, createDateSerializer(request.getLocale()))
                    .create();
            if (isNewComment == null) {
                Long id = Long.parseLong(request.getParameter(ID));
                if (commentService.exists(id)) {
                    Comment c = commentService.getById(id);
                    // Output is written only for an editable comment with at least one attachment;
                    // otherwise the body stays empty.
                    if (canUserEdit(c) && c.getAttachments().size() > 0) {
                        String comment = gson.toJson(c);

                        try {
                            response.getWriter().print(comment);
                        } catch (IOException e) {
                            logger.error("Failed to write out comment", e);
                        }
                    }
                }
            } else {
                Long type = getObjectType(request);
                String objectId = request.getParameter(OBJECTID);
                String text = request.getParameter(TEXT);
                // A null or empty result writes nothing.
                List<Comment> list = commentService.findWithText(type, objectId, text);

                if (list != null && list.size() > 0) {
                    for (Comment c : list) {
                        // A match also needs the user's add right on its object and a subject
                        // equal to the request's subject, compared case-sensitively.
                        if (canUserAdd(c.getObjectType(), c.getObjectId())
                                && c.getSubject().equals(request.getParameter(SUBJECT))) {
                            String commentString = gson.toJson(c);

                            try {
                                response.getWriter().print(commentString);
                            } catch (IOException e) {
                                logger.error("Failed to write out comment", e);
                            }

                            // Only the first matching comment is written
                            break;
                        }
                    }
                }
            }

        } else if (action != null && action.equals(DELETEATTACHMENTS)) {
            Gson g = new Gson();

            AttachmentServiceInterface attachmentService = this.getAttachmentService();
            CommentServiceInterface commentService = this.getCommentService();
            String attachmentString = request.getParameter(ATTACHMENTS);
            String commentIdString = request.getParameter(COMMENTID);
            // The parameter is parsed as a JSON array of numbers, such as [5,9]; a missing
            // parameter makes fromJson return null, which skips the branch.
            Long[] attachmentsToRemove = g.fromJson(attachmentString, new Long[0].getClass());

            if (attachmentsToRemove != null && attachmentsToRemove.length > 0 && commentIdString != null) {
                Long commentId = Long.parseLong(commentIdString);
                if (commentService.exists(commentId)) {
                    Comment c = commentService.getById(commentId);
                    List<Attachment> trimmedList = c.getAttachments();
                    // Indexing the comment's attachments by id limits removal to ids that belong
                    // to this comment and makes a repeated id count once.
                    Map<Long, Attachment> trimmedListMap = new HashMap<Long, Attachment>();
                    for (Attachment a : trimmedList) {
                        trimmedListMap.put(a.getId(), a);
                    }
                    for (Long l : attachmentsToRemove) {
                        // With attachments 5, 7 and 9 and a request of [5, 9, 11], id 11 finds no
                        // entry and is ignored, 5 and 9 are deleted if the service still has them,
                        // and only 7 remains.
                        Attachment a = trimmedListMap.remove(l);
                        if (a != null && attachmentService.exists(l) && canUserEdit(c)) {
                            this.deleteAttachment(l, c);
                        }
                    }
                    // The remaining attachments come from HashMap values, so their order need not
                    // match the comment's original order.
                    trimmedList = new ArrayList<Attachment>(trimmedListMap.values());
                    c.setAttachments(trimmedList);
                    // Without edit rights nothing is deleted or saved, because the deletes and
                    // this update check the same hook.
                    if (canUserEdit(c)) {
                        this.updateComment(c);
                    }
                }
            }
        } else if (action != null && action.equals(NEWCOMMENT)) {
            // Collects the request parameters under the keys createComment reads, so this branch
            // and the multipart path share one builder.
            Map<String, Object> map = new HashMap<String, Object>();
            map.put(OBJECTID, request.getParameter(OBJECTID));
            map.put(OBJECTNAME, request.getParameter(OBJECTNAME));
            map.put(PARENTID, request.getParameter(PARENTID));
            map.put(SUBJECT, request.getParameter(SUBJECT));
            map.put(TEXT, request.getParameter(TEXT));
            map.put(OBJECTTYPE, request.getParameter(OBJECTTYPE));
            // The author always comes from getAuthor, never from the request's author parameter.
            map.put(AUTHOR, getAuthor(request));
            if (request.getParameter(AUTHOR) == null || request.getParameter(AUTHOR).length() == 0) {
                map.put(AUTHOR, getAuthor(request));
            }

            Comment c = createComment(map);

            // When no comment on this object has exactly this subject, a new empty topic is
            // created first and the comment is filed under it, replacing any parent id sent with
            // the request; otherwise the sent parent id is kept.
            if (canUserAdd(c.getObjectType(), c.getObjectId())) {
                CommentServiceInterface commentService = this.getCommentService();
                List<Comment> existingComments = commentService.findWithSubject(c.getObjectType(), c.getObjectId(),
                        c.getSubject());
                if (!commentFoundWithSubject(existingComments, c.getSubject())) {
                    Long dummyId = createDummyTopic(c, c.getSubject());
                    c.setParentId(dummyId);
                }
                this.addComment(c);
            }
        } else if (action != null && action.equals(UPDATE)) {
            // A multipart update carries files and goes through processCommentWithAttachments; an
            // empty multipart body is only logged.
            FileItemFactory factory = new DiskFileItemFactory();
            ServletFileUpload upload = new ServletFileUpload(factory);
            if (ServletFileUpload.isMultipartContent(request)) {
                List<FileItem> items = upload.parseRequest(request);
                if (items.size() > 0) {
                    processCommentWithAttachments(request, response, items);
                } else {
                    logger.error("Failed to update comment: multipart request was empty.");
                }
            } else {
                CommentServiceInterface commentService = this.getCommentService();
                // COMMENTID must be numeric or parseLong throws NumberFormatException.
                Comment c = commentService.getById(Long.parseLong(request.getParameter(COMMENTID)));
                String pseudoDelete = request.getParameter("pseudoDelete");
                boolean canEdit = canUserEdit(c);
                if (canEdit
                        || (pseudoDelete != null && pseudoDelete.equalsIgnoreCase("true") && canUserDelete(c))) {
                    // Without edit rights only the pseudo-delete is done: the text is emptied, the subject kept
                    String text = canEdit ? request.getParameter(TEXT) : "";
                    String newSubject = canEdit ? request.getParameter(SUBJECT) : c.getSubject();
                    String oldSubject = c.getSubject();
                    // Captured before any change because the three-argument updateComment receives
                    // it at the end.
                    String oldText = c.getText();

                    // Proceeds only with non-null text that is non-empty unless pseudo-deleting,
                    // and with a non-empty subject; an editor who sends empty text without
                    // pseudoDelete changes nothing.
                    if (text != null
                            && (text.length() > 0 || (pseudoDelete != null && pseudoDelete.equalsIgnoreCase("true")))
                            && newSubject != null && newSubject.length() > 0) {
                        // A changed subject moves the comment to another thread: the first match
                        // with parent 0 and exactly the new subject becomes the target topic.
                        if (!newSubject.equals(oldSubject)) {
                            // The cast requires the service to return an ArrayList, or a
                            // ClassCastException is thrown.
                            List<Comment> newSubjectComments = (ArrayList<Comment>) commentService.findWithSubject(
                                    c.getObjectType(), c.getObjectId(), newSubject);
                            Long targetParentId = null;
                            if (!newSubjectComments.isEmpty()) {
                                for (Comment _c : newSubjectComments) {
                                    if ((_c.getParentId() == 0) && (newSubject.equals(_c.getSubject()))) {
                                        targetParentId = _c.getId();
                                        break;
                                    }
                                }
                            }

                            // A topic is not re-parented itself; its new text and subject go into
                            // a fresh comment under the target topic or a new empty one, while the
                            // old topic keeps its subject and replies and loses its text.
                            if (c.getParentId() == 0) {
                                Comment migratedTopic = new Comment();
                                migratedTopic.setCreatedOn(c.getCreatedOn());
                                migratedTopic.setObjectId(c.getObjectId());
                                migratedTopic.setObjectType(c.getObjectType());
                                migratedTopic.setSubject(newSubject);
                                migratedTopic.setAuthor(c.getAuthor());
                                migratedTopic.setText(text);
                                migratedTopic.setAttachments(c.getAttachments());

                                if (targetParentId != null) {
                                    migratedTopic.setParentId(targetParentId);
                                } else {
                                    Long dummyTopicId = createDummyTopic(migratedTopic, newSubject);
                                    migratedTopic.setParentId(dummyTopicId);
                                }

                                // Throw out old comment and create new one
                                c.setText("");
                                // The old topic is moved one millisecond earlier, from 1000 to 999
                                // ms for example; migratedTopic copied the time before this shift
                                // and so keeps the original.
                                c.setCreatedOn(new Date((c.getCreatedOn().getTime()) - 1));

                                this.addComment(migratedTopic);
                            } else {
                                // A reply is edited in place and re-parented to the target topic,
                                // or to a new empty topic carrying the new subject.
                                c.setText(text);
                                c.setSubject(newSubject);

                                if (targetParentId != null) {
                                    c.setParentId(targetParentId);
                                } else {
                                    Long dummyTopicId = createDummyTopic(c, newSubject);
                                    c.setParentId(dummyTopicId);
                                }
                            }
                        } else {
                            // With the subject unchanged only the text is replaced; the parent
                            // stays as it was.
                            c.setText(text);

                        }

                        // Persist
                        this.updateComment(c, true, oldText);
                    }
                }
            }
        } else {
            // Check if the multipart flag is on
            if (ServletFileUpload.isMultipartContent(request)) {
                // Unlike the update action, an empty parsed list is still passed on, where it
                // saves nothing and still writes the success response.
                FileItemFactory factory = new DiskFileItemFactory();
                ServletFileUpload upload = new ServletFileUpload(factory);
                List<FileItem> items = upload.parseRequest(request);
                processCommentWithAttachments(request, response, items);
            } else { // Else it's straight JSON
                Gson gson = new GsonBuilder().registerTypeAdapter(Date.class, createDateSerializer(request.getLocale()))
                        .create();
                // A missing or non-numeric objectType parameter becomes type 0 through
                // getObjectType.
                Long type = getObjectType(request);
                if (canUserView(type, request.getParameter(OBJECTID))) {
                    Set<CommentThread> set = this.retrieveComments(type, request.getParameter(OBJECTID));
                    String commentList = gson.toJson(set);
                    try {
                        response.getWriter().print(commentList);
                    } catch (IOException e) {
                        logger.error("Failed to write out commentList", e);
                    }
                } else {
                    // A refused listing gets status 403 with the number 403 as its JSON body.
                    response.setStatus(HttpServletResponse.SC_FORBIDDEN);
                    response.setContentType("application/json");
                    response.setCharacterEncoding("UTF-8");
                    response.getWriter().print(HttpServletResponse.SC_FORBIDDEN);
                }
            }
        }
    }

    protected JsonSerializer<Date> createDateSerializer(Locale locale) {
        // Subclasses can override this to change date output in both the look-up and the listing
        // responses.
        return new CommentSerializer(locale);
    }

    /**
     * 
     * Process comments with attachments
     * 
     * @param request
     * @param response
     * @param items
     * @throws FileUploadException
     * @throws IOException
     */
    private void processCommentWithAttachments(HttpServletRequest request, HttpServletResponse response,
            List<FileItem> items) throws FileUploadException, IOException {
        // The action comes from the request parameters, not from the multipart fields, since the
        // sanitizer below yields only form fields.
        String action = request.getParameter(ACTION);

        // Keeps only form fields, decoded as UTF-8; in the text field each CRLF pair becomes a
        // single LF, so a\r\nb is stored as a\nb. A field that fails to decode is logged and left
        // out, and a repeated field name keeps its last value.
        class CommentMultiPartSanitizer extends MultiPartSanitizer {
            @Override
            public Map<String, Object> sanitizeFileItems(List<FileItem> fileItems, HttpServletRequest request) {
                Map<String, Object> sanitizedFormFields = new HashMap<String, Object>();
                Iterator<FileItem> iterator = fileItems.iterator();
                while (iterator.hasNext()) {
                    FileItem item = iterator.next();

                    if (item.isFormField()) {
                        try {
                            String fieldValue = item.getString("UTF-8");
                            if (item.getFieldName().equals(TEXT)) {
                                fieldValue = Pattern.compile("\r\n").matcher(fieldValue).replaceAll("\n");
                            }
                            sanitizedFormFields.put(item.getFieldName(), fieldValue);
                        } catch (UnsupportedEncodingException e) {
                            logger.error("Error Sanitizing File Items ", e);
                        }
                    }
                }
                return sanitizedFormFields;
            }
        }

        MultiPartSanitizer sanitizer = new CommentMultiPartSanitizer();

        FileItemFactory factory = new DiskFileItemFactory();
        @SuppressWarnings("unused")
        ServletFileUpload upload = new ServletFileUpload(factory);

        Iterator<FileItem> iterator = items.iterator();
        List<Attachment> attachments = new ArrayList<Attachment>();
        Attachment attachment = null;
        Map<String, Object> formFields = new HashMap<String, Object>();

        // Collect form fields
        formFields = sanitizer.sanitizeFileItems(items, request);
        // Iterate over get all the files
        iterator = items.iterator();
        while (iterator.hasNext()) {
            FileItem item = iterator.next();
            logger.debug("Field Name: " + item.getFieldName() + ", Name: " + item.getName() + ", String: "
                    + item.getString());
            // Only non-empty file parts become attachments
            if (!item.isFormField() && item.getName() != null && !item.getName().equals("")) {
                // Attachments are only built here; on update addAttachmentsToComment stores them,
                // and on create they are appended to the comment before addComment.
                attachment = createAttachment(item, formFields, request);
                attachments.add(attachment);

            }
        }

        // Updating or creating an existing comment
        if (formFields.size() > 0) {
            // An empty field map skips saving but still reaches the success response.
            CommentServiceInterface commentService = this.getCommentService();
            // The author is replaced by getAuthor, whatever the form sent.
            formFields.put(AUTHOR, getAuthor(request));
            if (action != null && action.equals(UPDATE)) {
                // Update needs COMMENTID, TEXT and SUBJECT fields; a missing one throws
                // NullPointerException, and a non-numeric id throws NumberFormatException.
                Comment comment = commentService.getById(Long.parseLong(formFields.get(COMMENTID).toString()));
                if (canUserEdit(comment)) {
                    String text = formFields.get(TEXT).toString();
                    String oldSubject = comment.getSubject();
                    String newSubject = formFields.get(SUBJECT).toString();
                    // Captured before any change because the three-argument updateComment receives
                    // it at the end.
                    String oldText = comment.getText();

                    // Unlike the plain update branch, empty text never passes here, so there is no
                    // pseudo-delete on this path.
                    if (formFields.get(TEXT).toString().length() > 0) {
                        if (!newSubject.equals(oldSubject)) {
                            List<Comment> newSubjectComments = (ArrayList<Comment>) commentService.findWithSubject(
                                    comment.getObjectType(), comment.getObjectId(), newSubject);
                            Long targetParentId = null;
                            if (!newSubjectComments.isEmpty()) {
                                for (Comment _c : newSubjectComments) {
                                    if ((_c.getParentId() == 0) && (newSubject.equals(_c.getSubject()))) {
                                        targetParentId = _c.getId();
                                        break;
                                    }
                                }
                            }

                            // Same topic move as the plain update branch, except the old topic is
                            // back-dated first, so the new comment copies the earlier time, and
                            // the uploaded files are attached to the new comment.
                            if (comment.getParentId() == 0) {
                                // Throw out old comment and create new one
                                comment.setText("");
                                comment.setCreatedOn(new Date((comment.getCreatedOn().getTime()) - 1));

                                Comment migratedTopic = new Comment();
                                migratedTopic.setCreatedOn(comment.getCreatedOn());
                                migratedTopic.setObjectId(comment.getObjectId());
                                migratedTopic.setObjectType(comment.getObjectType());
                                migratedTopic.setSubject(newSubject);
                                migratedTopic.setAuthor(comment.getAuthor());
                                migratedTopic.setText(text);
                                migratedTopic.setAttachments(comment.getAttachments());
                                migratedTopic = addAttachmentsToComment(migratedTopic, attachments);

                                if (targetParentId != null) {
                                    migratedTopic.setParentId(targetParentId);
                                } else {
                                    Long dummyTopicId = createDummyTopic(migratedTopic, newSubject);
                                    migratedTopic.setParentId(dummyTopicId);
                                }

                                this.addComment(migratedTopic);
                            } else {
                                comment.setText(text);
                                comment.setSubject(newSubject);
                                // Uploaded files are stored and attached before the reply is
                                // re-parented.
                                comment = addAttachmentsToComment(comment, attachments);

                                if (targetParentId != null) {
                                    comment.setParentId(targetParentId);
                                } else {
                                    Long dummyTopicId = createDummyTopic(comment, newSubject);
                                    comment.setParentId(dummyTopicId);
                                }
                            }
                        } else {
                            // With the subject unchanged, files are stored and appended and the
                            // text replaced; subject and parent stay as they were.
                            comment = addAttachmentsToComment(comment, attachments);
                            comment.setText(text);
                        }

                        // Persist
                        this.updateComment(comment, true, oldText);
                    }
                }

            } else {
                Comment comment = createComment(formFields);
                if (canUserAdd(comment.getObjectType(), comment.getObjectId())) {
                    // A new comment needs both a non-empty subject and non-empty text; otherwise
                    // nothing is saved.
                    if ((comment.getSubject().length() > 0) && (comment.getText().length() > 0)) {
                        List<Comment> existingComments = commentService.findWithSubject(comment.getObjectType(),
                                comment.getObjectId(), comment.getSubject());
                        // As in the new action, a subject not yet used on this object gets an
                        // empty topic first, and the comment is filed under it.
                        if (!commentFoundWithSubject(existingComments, comment.getSubject())) {
                            Long dummyId = createDummyTopic(comment, comment.getSubject());
                            comment.setParentId(dummyId);
                        }

                        if (attachments.size() > 0) {
                            // Files are appended to the comment object here rather than passed to
                            // the attachment service, unlike the update path.
                            for (Attachment a : attachments) {
                                comment.addAttachment(a);
                            }
                        }
                        this.addComment(comment);
                    }
                }
            }
        }

        // The body {"success":"success"} is written whether or not anything was saved, including
        // after a permission refusal.
        Map<String, String> success = new HashMap<String, String>();
        success.put("success", "success");
        String jsonResponse = new Gson().toJson(success);
        response.getWriter().print(jsonResponse);
    }

    protected static boolean commentFoundWithSubject(List<Comment> comments, String subject) {
        // Compares each subject exactly and case-sensitively; an empty list gives false, and a
        // null subject throws NullPointerException once the list has an entry.
        for (Comment c : comments) {
            if (subject.equals(c.getSubject())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Allows for the calling of Gson to set the date format within the json
     * string.
     * 
     */
    protected class CommentSerializer implements JsonSerializer<Date> {
        /**
         * Request locale, passed to getDateFormat and to SimpleDateFormat.
         */
        Locale locale;

        public CommentSerializer(Locale locale) {
            super();
            this.locale = locale;
        }

        @Override
        public JsonElement serialize(Date date, Type type,
                JsonSerializationContext jsonSerializationContext) {

            // A new SimpleDateFormat per call avoids sharing that class's mutable state between
            // requests; times are always written in UTC, not in the server's zone.
            DateFormat dateFormat = new SimpleDateFormat(getDateFormat(this.locale), this.locale);
            dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            String dateFormatAsString = dateFormat.format(date);
            return new JsonPrimitive(dateFormatAsString);
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * javax.servlet.http.HttpServlet#doPost(javax.servlet.http.HttpServletRequest
     * , javax.servlet.http.HttpServletResponse)
     */
    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response) {
        // Only upload and I/O failures become status 500; runtime errors such as
        // NumberFormatException from a bad id are not caught here.
        try {

            // Must run before processForm reads any parameter, because the request encoding
            // applies only to parameters read after it is set.
            doService(request, response);

            processForm(request, response);

        } catch (FileUploadException e1) {
            logger.error("Failed to upload comments attachment file", e1);
            response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        } catch (IOException e1) {
            logger.error("Failed to upload comments attachment file", e1);
            response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        }
    }

    private void doService(HttpServletRequest request, HttpServletResponse response) {
        try {
            request.setCharacterEncoding("UTF-8");
        } catch (UnsupportedEncodingException e) {
            logger.error(e, e);
        }
        response.setCharacterEncoding("UTF-8");
        // Forbids caching by HTTP/1.1 and HTTP/1.0 clients, with an expiry already past, so each
        // listing is fetched fresh.
        response.setHeader("Cache-Control", "no-cache, no-store, must-revalidate");
        response.setHeader("Pragma", "no-cache");
        response.setDateHeader("Expires", 0);
    }

    private Long getObjectType(HttpServletRequest request) {
        String objectType = request.getParameter(OBJECTTYPE);
        return getObjectType(objectType);
    }

    private Long getObjectType(Map<String, Object> fields) {
        String objectType = (String) fields.get(OBJECTTYPE);
        return getObjectType(objectType);
    }

    private Long getObjectType(String objectType) {
        // Defaults to 0: null gives 0, "12" gives 12, and "abc" is logged and gives 0, so an
        // unparsable type is treated like a missing one.
        Long type = 0L;
        if (objectType != null) {
            try {
                type = Long.parseLong(objectType);
            } catch (NumberFormatException e) {
                logger.error("Object type is not a parsable Long.", e);
            }
        }
        return type;
    }

    private Long createDummyTopic(Comment c, String subject) {

        // Make a dummy topic, otherwise Comment won't be visible
        Comment dummy = new Comment();
        // Dated one millisecond before the comment, 999 ms for a comment at 1000 ms, so the topic
        // is never newer than the comment under it; the comment's creation time must be non-null.
        dummy.setCreatedOn(new Date((c.getCreatedOn().getTime()) - 1));
        dummy.setObjectId(c.getObjectId());
        dummy.setObjectType(c.getObjectType());
        dummy.setSubject(subject);
        dummy.setAuthor(c.getAuthor());
        dummy.setText("");
        return addComment(dummy);
    }

    private Comment addAttachmentsToComment(Comment c, List<Attachment> attachments) {
        if (attachments.size() > 0) {
            AttachmentServiceInterface attachmentService = this.getAttachmentService();
            for (Attachment a : attachments) {
                // Each file is re-pointed at the comment's id as its object id with a fixed object
                // type.
                a.setObjectId(Long.toString(c.getId()));
                // TODO: externalize
                a.setObjectType(6L);
                // Stored through the attachment service, then re-read by its new id, so the
                // comment holds the stored record rather than the upload object.
                long a_id = attachmentService.create(a);
                c.addAttachment(attachmentService.getById(a_id));
            }
        }
        return c;
    }

    private CommentServiceInterface getCommentService() {
        // Returns null when no attribute of this name is in the context; the cast fails if another
        // type is stored under it.
        return (CommentServiceInterface) getServletContext().getAttribute(GenericCommentServlet.COMMENTSERVICE);
    }

    private CommentAdminServiceInterface getCommentAdminService() {
        return (CommentAdminServiceInterface) getServletContext().getAttribute(GenericCommentServlet.COMMENTADMINSERVICE);
    }

    private AttachmentServiceInterface getAttachmentService() {
        return (AttachmentServiceInterface) getServletContext().getAttribute(GenericCommentServlet.ATTACHMENTSERVICE);
    }
}
