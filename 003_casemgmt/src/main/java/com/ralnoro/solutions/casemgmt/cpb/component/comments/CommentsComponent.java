package com.ralnoro.solutions.casemgmt.cpb.component.comments;

import com.ralnoro.solutions.casemgmt.cpb.util.UIContextUtil;
import com.ralnoro.solutions.casemgmt.domain.BaseEntity;
import com.ralnoro.solutions.casemgmt.i18n.AppProperties;
import com.ralnoro.solutions.casemgmt.service.ServiceLocator;
import com.ralnoro.solutions.cpb.runtime.EvaluationException;
import com.ralnoro.solutions.cpb.web.runtime.FieldRenderContext;
import com.ralnoro.solutions.cpb.web.runtime.component.WebScreenComponent;
import com.ralnoro.svcs.comments.client.Comment;
import com.ralnoro.svcs.comments.client.CommentServiceInterface;

import java.io.IOException;
import java.util.List;

import javax.servlet.jsp.JspWriter;

/**
 * The Comments component: the comment threads of the screen's entity (a topic by subject, then its
 * comments), kept by the comment service, and, unless the field is read-only, the fields of a new
 * comment, which their own button posts on their own to the comment servlet (AppCommentServlet) through
 * the page script (Comments.add), since the screen is already inside the page's form.
 */
public class CommentsComponent extends WebScreenComponent {

	public static final String COMPONENT_NAME = "Comments";

	/** Path of the comment servlet, relative to the context path. */
	public static final String COMMENT_SERVLET_PATH = "/comments";

	public CommentsComponent() {
		super(COMPONENT_NAME);
	}

	@Override
	public void render(FieldRenderContext rc) throws IOException, EvaluationException {
		BaseEntity entity = UIContextUtil.getPrimaryEntityFromUIContext(rc.getUIContext());
		// Comments are kept by the entity's type and key, so an entity not yet saved shows nothing
		// at all, not even the fields for a new comment.
		if (entity == null || entity.getKey() == null) {
			return;
		}
		long objectType = entity.getEntityType().getEntityTypeID();
		String objectId = entity.getKey().toString();
		List<Comment> comments = ((CommentServiceInterface) ServiceLocator.getService("commentService")).find(objectType, objectId);
		JspWriter out = rc.getOut();
		out.print("<div id=\"" + escape(rc.getField().getName()) + "\" class=\"comments\">");
		for (Comment topic : comments) {
			// Only comments with parent 0 start a thread, and only the direct replies to a topic
			// are listed under it. Each topic scans the whole list once.
			if (topic.getParentId() == 0) {
				out.print("<div class=\"thread\"><h4>" + escape(topic.getSubject()) + "</h4>");
				for (Comment comment : comments) {
					// an empty text is the topic itself or a deleted comment
					if ((comment == topic || comment.getParentId() == topic.getId()) && comment.getText().length() > 0) {
						out.print("<p class=\"comment\"><span class=\"author\">" + escape(comment.getAuthor()) + "</span>: "
								+ escape(comment.getText()) + "</p>");
					}
				}
				out.print("</div>");
			}
		}
		if (!rc.isFieldReadOnly()) {
			// The hidden fields tell the servlet which entity the new comment belongs to. They
			// carry the same type and key that find was called with.
			out.print("<input type=\"hidden\" name=\"objectType\" value=\"" + objectType + "\"/><input type=\"hidden\" name=\"objectId\" value=\""
					+ escape(objectId) + "\"/><label>" + escape(AppProperties.getMessage("comments.subject.txt"))
					+ " <input type=\"text\" name=\"subject\" value=\"\"/></label><textarea name=\"text\" rows=\"4\" cols=\"60\"></textarea>"
					+ "<button type=\"button\" onclick=\"Comments.add(this)\" data-url=\""
					+ escape(rc.getRequest().getContextPath() + COMMENT_SERVLET_PATH) + "\">"
					+ escape(AppProperties.getMessage("comments.add.txt")) + "</button>");
		}
		out.print("</div>");
	}
}
