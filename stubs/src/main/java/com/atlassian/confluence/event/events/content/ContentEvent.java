// Stand-in for the host's API (Confluence): only the members the plug-ins call.
package com.atlassian.confluence.event.events.content;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.event.events.ConfluenceEvent;

/** An event about one piece of content (page, blog post, comment). */
public abstract class ContentEvent extends ConfluenceEvent {
    protected ContentEvent(Object src) {
        super(src);
    }

    public abstract ContentEntityObject getContent();

    private boolean suppressNotifications;

    /** Whether the user asked not to notify watchers ("minor edit"). */
    public boolean isSuppressNotifications() {
        return suppressNotifications;
    }

    public void setSuppressNotifications(boolean suppressNotifications) {
        this.suppressNotifications = suppressNotifications;
    }
}
