// Stand-in for the host's API: only the members the plug-ins call.
package com.atlassian.confluence.mail.notification;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.user.User;

/** Who watches what. */
public interface NotificationManager {
    /** The user's watch of the content, or null. */
    Notification getNotificationByUserAndContent(User user, ContentEntityObject content);

    /** The user's watch of the space, or null. */
    Notification getNotificationByUserAndSpace(User user, Space space);
}
