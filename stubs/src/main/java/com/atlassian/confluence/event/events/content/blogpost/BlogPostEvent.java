// Stand-in for the host's API (Confluence): only the members the plug-ins call.
package com.atlassian.confluence.event.events.content.blogpost;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.event.events.content.ContentEvent;
import com.atlassian.confluence.pages.BlogPost;

public abstract class BlogPostEvent extends ContentEvent {
    private final BlogPost blogPost;

    protected BlogPostEvent(Object src, BlogPost blogPost) {
        super(src);
        this.blogPost = blogPost;
    }

    public BlogPost getBlogPost() {
        return blogPost;
    }

    @Override
    public ContentEntityObject getContent() {
        return blogPost;
    }
}
