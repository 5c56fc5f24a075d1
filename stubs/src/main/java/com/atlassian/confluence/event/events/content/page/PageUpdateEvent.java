// Stand-in for the host's API (Confluence): only the members the plug-ins call.
package com.atlassian.confluence.event.events.content.page;

import com.atlassian.confluence.pages.Page;

public class PageUpdateEvent extends PageEvent {
    private final Page originalPage;

    public PageUpdateEvent(Object src, Page updatedPage, Page originalPage) {
        super(src, updatedPage);
        this.originalPage = originalPage;
    }

    /** The page as it was before the update. */
    public Page getOriginalPage() {
        return originalPage;
    }
}
