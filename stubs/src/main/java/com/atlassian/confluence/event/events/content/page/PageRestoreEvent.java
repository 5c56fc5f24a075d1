// Stand-in for the host's API (Confluence): only the members the plug-ins call.
package com.atlassian.confluence.event.events.content.page;

import com.atlassian.confluence.pages.Page;

public class PageRestoreEvent extends PageEvent {
    public PageRestoreEvent(Object src, Page page) {
        super(src, page);
    }
}
