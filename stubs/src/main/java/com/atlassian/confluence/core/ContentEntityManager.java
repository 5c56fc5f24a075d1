// Stand-in for the host's API: only the members the plug-ins call.
package com.atlassian.confluence.core;

import java.util.Date;
import java.util.List;

/** The host's content (pages, blog posts, comments). */
public interface ContentEntityManager {
    ContentEntityObject getById(long id);

    /** Content created or changed after the date, newest first. */
    List<ContentEntityObject> getContentModifiedSince(Date since);
}
