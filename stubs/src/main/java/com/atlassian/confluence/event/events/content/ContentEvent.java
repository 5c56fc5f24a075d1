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
}
