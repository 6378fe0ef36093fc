/* Stand-in for the platform's mutable comment bean: a copy of a comment that also says whether the current user may delete and edit it. */
package com.ralnoro.fraud.commons.beans;

import com.ralnoro.svcs.comments.client.Comment;

public class MutableComment extends Comment {

    private final boolean canDelete;
    private final boolean canEdit;

    public MutableComment(Comment comment, boolean canDelete, boolean canEdit) {
        setId(comment.getId());
        setAuthor(comment.getAuthor());
        setCreatedOn(comment.getCreatedOn());
        setObjectId(comment.getObjectId());
        setObjectType(comment.getObjectType());
        setParentId(comment.getParentId());
        setSubject(comment.getSubject());
        setText(comment.getText());
        setAttachments(comment.getAttachments());
        this.canDelete = canDelete;
        this.canEdit = canEdit;
    }

    public boolean isCanDelete() {
        return canDelete;
    }

    public boolean isCanEdit() {
        return canEdit;
    }
}
