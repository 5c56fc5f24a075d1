// Stand-in for the host's API (Confluence): only the members the plug-ins call.
package com.atlassian.confluence.event.events.content.comment;

import com.atlassian.confluence.pages.Comment;

public class CommentUpdateEvent extends CommentEvent {
    private final Comment originalComment;

    public CommentUpdateEvent(Object src, Comment comment, Comment originalComment) {
        super(src, comment);
        this.originalComment = originalComment;
    }

    public Comment getOriginalComment() {
        return originalComment;
    }
}
