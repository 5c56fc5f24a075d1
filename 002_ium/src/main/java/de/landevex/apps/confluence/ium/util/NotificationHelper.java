/*
 * Declares yes/no checks of whether a user watches a piece of content, a page or a space, or has
 * the preference to watch their own content; the caller passes the notification manager or user
 * accessor on each call.
 */
package de.landevex.apps.confluence.ium.util;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.mail.notification.NotificationManager;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.user.User;

public interface NotificationHelper {
    boolean isUserWatchingContent(User user, NotificationManager notificationManager, ContentEntityObject entity);
    boolean isUserWatchingPage(User user, NotificationManager notificationManager, Page page);
    boolean isUserWatchingSpace(User user, NotificationManager notificationManager, Space space);
    boolean isUserWatchingOwnContent(User user, UserAccessor userAccessor);
}
