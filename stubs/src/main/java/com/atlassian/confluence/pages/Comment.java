// Stand-in for the host's API (Confluence): only the members the plug-ins call.
package com.atlassian.confluence.pages;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.spaces.Space;

/** A comment on a page or blog post. */
public class Comment extends ContentEntityObject {
    private AbstractPage container;

    public AbstractPage getContainer() {
        return container;
    }

    public void setContainer(AbstractPage container) {
        this.container = container;
    }

    /** The commented page or blog post. */
    public ContentEntityObject getContentEntityObject() {
        return container;
    }

    /** "Re: " and the title of the commented page. */
    @Override
    public String getDisplayTitle() {
        return container == null ? "Comment" : "Re: " + container.getTitle();
    }

    /** The space of the commented page. */
    public Space getSpace() {
        return container == null ? null : container.getSpace();
    }

    @Override
    public String getUrlPath() {
        return container.getUrlPath() + "&focusedCommentId=" + getId() + "#comment-" + getId();
    }
}
