// Stand-in for the host's API: only the members the plug-ins call.
package com.atlassian.confluence.pages;

import com.atlassian.confluence.core.ContentEntityObject;

/** A file attached to a page or blog post. */
public class Attachment extends ContentEntityObject {
    private ContentEntityObject container;

    public ContentEntityObject getContainer() {
        return container;
    }

    public void setContainer(ContentEntityObject container) {
        this.container = container;
    }

    @Override
    public String getUrlPath() {
        return "/download/attachments/" + (container == null ? 0 : container.getId()) + "/" + getTitle();
    }
}
