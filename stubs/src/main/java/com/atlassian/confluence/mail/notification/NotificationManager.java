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

    /** Watches of the content. */
    java.util.List<Notification> getNotificationsByContent(ContentEntityObject content);

    /** Watches of the space for content of the type (null: the whole space). */
    java.util.List<Notification> getNotificationsBySpaceAndType(Space space, com.atlassian.confluence.search.service.ContentTypeEnum type);

    /** Makes the user watch the content; returns the watch. */
    Notification addContentNotification(User user, ContentEntityObject content);
}
