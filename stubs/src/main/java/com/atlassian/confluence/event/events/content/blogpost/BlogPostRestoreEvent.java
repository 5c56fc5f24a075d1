// Stand-in for the host's API (Confluence): only the members the plug-ins call.
package com.atlassian.confluence.event.events.content.blogpost;

import com.atlassian.confluence.pages.BlogPost;

public class BlogPostRestoreEvent extends BlogPostEvent {
    public BlogPostRestoreEvent(Object src, BlogPost blogPost) {
        super(src, blogPost);
    }
}
