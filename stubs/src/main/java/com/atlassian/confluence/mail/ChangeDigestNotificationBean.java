// Stand-in for the host's API: only the members the plug-ins call.
package com.atlassian.confluence.mail;

import com.atlassian.confluence.core.ContentEntityManager;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.mail.notification.NotificationManager;
import com.atlassian.confluence.mail.reports.ChangeDigestReport;
import com.atlassian.confluence.mail.reports.SpaceReport;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.Comment;
import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Builds the daily change digests: per user, the changed content they may view, by space. */
public class ChangeDigestNotificationBean {
    private final ContentEntityManager contentEntityManager;
    private final UserAccessor userAccessor;
    private final PermissionManager permissionManager;

    public ChangeDigestNotificationBean(ContentEntityManager contentEntityManager, UserAccessor userAccessor,
                                        PermissionManager permissionManager, NotificationManager notificationManager) {
        this.contentEntityManager = contentEntityManager;
        this.userAccessor = userAccessor;
        this.permissionManager = permissionManager;
    }

    /** The digests of the given users with something in them. */
    public List<ChangeDigestReport> getChangeReports(List<String> userNames, Date since) {
        List<ContentEntityObject> changed = contentEntityManager.getContentModifiedSince(since);
        List<ChangeDigestReport> reports = new ArrayList<>();
        for (String name : userNames) {
            ConfluenceUser user = userAccessor.getUserByName(name);
            if (user == null) {
                continue;
            }
            Map<String, SpaceReport> bySpace = new LinkedHashMap<>();
            for (ContentEntityObject content : changed) {
                Space space = content instanceof AbstractPage p ? p.getSpace() : content instanceof Comment c ? c.getSpace() : null;
                if (space != null && permissionManager.hasPermission(user, Permission.VIEW, content)) {
                    bySpace.computeIfAbsent(space.getKey(), k -> new SpaceReport(space)).getContents().add(content);
                }
            }
            if (!bySpace.isEmpty()) {
                reports.add(new ChangeDigestReport(user, new ArrayList<>(bySpace.values())));
            }
        }
        return reports;
    }

    /** The digests of all active users. */
    public List<ChangeDigestReport> getAllChangeReports(Date since) {
        return getChangeReports(userAccessor.getUserNamesWithConfluenceAccess(), since);
    }
}
