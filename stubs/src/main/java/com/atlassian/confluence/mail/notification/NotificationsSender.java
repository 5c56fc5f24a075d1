// Stand-in for the host's API: only the members the plug-ins call.
package com.atlassian.confluence.mail.notification;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.mail.notification.listeners.NotificationData;

/** Renders a notification mail from the host's mail templates and queues it for the receiver. */
public interface NotificationsSender {
    void sendNotification(Notification notification, NotificationData notificationData, ConversionContext conversionContext);
}
