// Stand-in for the host's API: only the members the plug-ins call.
package com.atlassian.mywork.service;

import com.atlassian.mywork.model.Notification;

import java.util.concurrent.Future;

/** Stores in-app notifications for users. */
public interface LocalNotificationService {
    /** Stores the notification for the user (by name) and answers it with its ID filled. */
    Future<Notification> createOrUpdate(String username, Notification notification);
}
