// Stand-in for the host's API: only the members the plug-ins call.
package com.atlassian.confluence.mail.notification;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.user.User;

/** A user watching a page or a space. */
public class Notification {
    private final User receiver;
    private final ContentEntityObject content;
    private final Space space;

    public Notification(User receiver, ContentEntityObject content, Space space) {
        this.receiver = receiver;
        this.content = content;
        this.space = space;
    }

    public com.atlassian.confluence.user.ConfluenceUser getReceiver() {
        return receiver == null || receiver instanceof com.atlassian.confluence.user.ConfluenceUser
                ? (com.atlassian.confluence.user.ConfluenceUser) receiver
                : new com.atlassian.confluence.user.ConfluenceUserImpl(receiver.getName(), receiver.getFullName(), receiver.getEmail());
    }

    public ContentEntityObject getContent() {
        return content;
    }

    public Space getSpace() {
        return space;
    }
}
