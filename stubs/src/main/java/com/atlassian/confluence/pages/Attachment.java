// Stand-in for the host's API: only the members the plug-ins call.
package com.atlassian.confluence.pages;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.spaces.Space;

/** A file attached to a page or blog post. */
public class Attachment extends ContentEntityObject {
    private ContentEntityObject container;

    public ContentEntityObject getContainer() {
        return container;
    }

    public void setContainer(ContentEntityObject container) {
        this.container = container;
    }

    /** The space of the page or blog post the file hangs on. */
    public Space getSpace() {
        return container instanceof AbstractPage ? ((AbstractPage) container).getSpace() : null;
    }

    @Override
    public String getUrlPath() {
        return "/download/attachments/" + (container == null ? 0 : container.getId()) + "/" + getTitle();
    }
}
