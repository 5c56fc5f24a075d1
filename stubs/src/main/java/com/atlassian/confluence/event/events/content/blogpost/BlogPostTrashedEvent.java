// Stand-in for the host's API (Confluence): only the members the plug-ins call.
package com.atlassian.confluence.event.events.content.blogpost;

import com.atlassian.confluence.pages.BlogPost;

public class BlogPostTrashedEvent extends BlogPostEvent {
    public BlogPostTrashedEvent(Object src, BlogPost blogPost) {
        super(src, blogPost);
    }
}
