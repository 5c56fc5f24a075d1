// Stand-in for the host's API (Confluence): only the members the plug-ins call.
package com.atlassian.confluence.event.events.content.blogpost;

import com.atlassian.confluence.pages.BlogPost;

public class BlogPostUpdateEvent extends BlogPostEvent {
    private final BlogPost originalBlogPost;

    public BlogPostUpdateEvent(Object src, BlogPost blogPost, BlogPost originalBlogPost) {
        super(src, blogPost);
        this.originalBlogPost = originalBlogPost;
    }

    /** The blog post as it was before the update. */
    public BlogPost getOriginalBlogPost() {
        return originalBlogPost;
    }
}
