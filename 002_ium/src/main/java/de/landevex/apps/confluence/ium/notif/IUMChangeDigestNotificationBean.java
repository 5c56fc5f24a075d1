package de.landevex.apps.confluence.ium.notif;

import com.atlassian.confluence.core.ContentEntityManager;
import com.atlassian.confluence.mail.ChangeDigestNotificationBean;
import com.atlassian.confluence.mail.notification.NotificationManager;
import com.atlassian.confluence.mail.reports.ChangeDigestReport;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.user.Group;

import de.landevex.apps.confluence.ium.config.DAO;

import jakarta.inject.Inject;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;

/**
 * The host's daily change digests, made for the members of the disabled (waiting) groups, who
 * the host's own digest leaves out as they can't use Confluence.
 */
@Component
public class IUMChangeDigestNotificationBean {

    private final UserAccessor userAccessor;
    private final ChangeDigestNotificationBean changeDigestNotificationBean;

    @Inject
    public IUMChangeDigestNotificationBean(@ComponentImport ContentEntityManager contentEntityManager,
                                           @ComponentImport UserAccessor userAccessor,
                                           @ComponentImport PermissionManager permissionManager,
                                           @ComponentImport NotificationManager notificationManager) {
        this.userAccessor = userAccessor;
        this.changeDigestNotificationBean = new ChangeDigestNotificationBean(contentEntityManager, userAccessor,
                permissionManager, notificationManager);
    }

    /** Digests of the changes since the date for each disabled-group member with any. */
    public List<ChangeDigestReport> getAllChangeReports(Date since) {
        Set<String> users = new LinkedHashSet<>();
        String disabledGroups = DAO.getIUMGroupsDisabled();
        if (StringUtils.isNotEmpty(disabledGroups)) {
            for (Group group : userAccessor.getGroupsAsList()) {
                for (String name : disabledGroups.split(",")) {
                    if (group.getName().equals(name)) {
                        users.addAll(userAccessor.getMemberNamesAsList(group));
                    }
                }
            }
        }
        return changeDigestNotificationBean.getChangeReports(new ArrayList<>(users), since);
    }
}
