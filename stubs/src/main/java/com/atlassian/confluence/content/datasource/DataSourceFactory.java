// Stand-in for the host's API: only the members the plug-ins call.
package com.atlassian.confluence.content.datasource;

import com.atlassian.user.User;

/** Mail attachments of the host (user avatars). */
public interface DataSourceFactory {
    DataSource getAvatar(User user);
}
