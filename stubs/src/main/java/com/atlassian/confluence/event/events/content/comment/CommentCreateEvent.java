// Stand-in for the host's API (Confluence): only the members the plug-ins call.
package com.atlassian.confluence.event.events.content.comment;

import com.atlassian.confluence.pages.Comment;

public class CommentCreateEvent extends CommentEvent {
    public CommentCreateEvent(Object src, Comment comment) {
        super(src, comment);
    }
}
