// Stand-in for the host's API: only the members the plug-ins call.
package com.atlassian.confluence.event.events.content.comment;

import com.atlassian.confluence.pages.Comment;

public class CommentRemoveEvent extends CommentEvent {
    public CommentRemoveEvent(Object src, Comment comment) {
        super(src, comment);
    }
}
