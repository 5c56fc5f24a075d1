/*
 * Answers watch questions by asking the passed NotificationManager for the user's notification
 * record on content, a page or a space; a non-null record means watching. Every check returns
 * false for a null user or target. The three notification checks also return false when the
 * manager throws, logging the exception. The own-content check instead reads the user's stored
 * preferences.
 */
package de.landevex.apps.confluence.ium.util;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.mail.notification.NotificationManager;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.plugin.spring.scanner.annotation.export.ExportAsService;
import com.atlassian.user.User;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
@ExportAsService(NotificationHelper.class)
public class NotificationHelperImpl implements NotificationHelper{
    private final static Logger LOG = LoggerFactory.getLogger(NotificationHelperImpl.class);

    /**
     * Holds no state; every collaborator arrives as a method argument.
     */
    public NotificationHelperImpl() { }

    @Override
    public boolean isUserWatchingContent(User user, NotificationManager notificationManager, ContentEntityObject entityObject) {
        if (user == null || entityObject == null) {
            return false;
        }
        try {
            return notificationManager.getNotificationByUserAndContent(user, entityObject) != null;
        }
        catch (Exception e) {
            LOG.error("Exception " + e.getMessage(), e);
            return false;
        }
    }

    @Override
    public boolean isUserWatchingPage(User user, NotificationManager notificationManager, Page page) {
        if (user == null || page == null) {
            return false;
        }
        try {
            // A page is checked through the same content lookup as any other content object.
            return notificationManager.getNotificationByUserAndContent(user, page) != null;
        }
        catch (Exception e) {
            LOG.error("Exception " + e.getMessage(), e);
            return false;
        }
    }

    @Override
    public boolean isUserWatchingSpace(User user, NotificationManager notificationManager, Space space) {
        if (user == null || space == null) {
            return false;
        }
        try {
            return notificationManager.getNotificationByUserAndSpace(user, space) != null;
        }
        catch (Exception e) {
            LOG.error("Exception " + e.getMessage(), e);
            return false;
        }
    }

    @Override
    public boolean isUserWatchingOwnContent(User user, UserAccessor userAccessor) {
        if (user == null)
            return false;
        // The user is resolved again by name to get a ConfluenceUser, the type that preferences
        // are read from; a name with no user gives false.
        ConfluenceUser confluenceUser = userAccessor.getUserByName(user.getName());

        return confluenceUser != null && userAccessor.getUserPreferences(confluenceUser).isWatchingOwnContent();
    }
}
