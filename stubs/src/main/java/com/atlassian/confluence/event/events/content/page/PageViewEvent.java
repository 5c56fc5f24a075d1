// Stand-in for the host's API (Confluence): only the members the plug-ins call.
package com.atlassian.confluence.event.events.content.page;

import com.atlassian.confluence.pages.Page;

public class PageViewEvent extends PageEvent {
    public PageViewEvent(Object src, Page page) {
        super(src, page);
    }
}
