/* Stand-in for the platform's comment thread bean: a topic comment and its replies, oldest first, as the comment pages show them. */
package com.ralnoro.fraud.commons.beans;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class CommentThread {

    private final MutableComment topic;
    private final List<MutableComment> comments = new ArrayList<MutableComment>();

    public CommentThread(MutableComment topic) {
        this.topic = topic;
    }

    /** The id of the topic comment, which the replies name as their parent. */
    public Long getTopicId() {
        return Long.valueOf(topic.getId());
    }

    public MutableComment getTopic() {
        return topic;
    }

    public List<MutableComment> getComments() {
        return comments;
    }

    public void addComment(MutableComment comment) {
        comments.add(comment);
    }

    /** The latest creation date of the topic and its replies. */
    public Date getNewestPostDate() {
        Date newest = topic.getCreatedOn();
        for (MutableComment comment : comments) {
            Date posted = comment.getCreatedOn();
            if (posted != null && (newest == null || posted.after(newest))) {
                newest = posted;
            }
        }
        return newest;
    }
}
