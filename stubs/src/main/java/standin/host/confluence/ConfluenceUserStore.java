// Stand-in host: Confluence users, groups, "can use" and admin checks over the host's cwd_* tables.
package standin.host.confluence;

import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.security.access.AccessStatus;
import com.atlassian.confluence.security.access.ConfluenceAccessManager;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.user.Group;
import com.atlassian.user.GroupManager;
import com.atlassian.user.User;
import org.springframework.jdbc.core.JdbcTemplate;

import javax.sql.DataSource;
import java.util.List;

/**
 * Reads the users, groups and memberships the host keeps in {@code cwd_user}, {@code cwd_group}
 * and {@code cwd_membership}. An active user may use Confluence when a member of
 * {@code confluence-users} or {@code confluence-administrators}, or an admin; admin flags come
 * from the SAL user manager (the seed).
 */
public class ConfluenceUserStore implements UserAccessor, GroupManager, ConfluenceAccessManager, PermissionManager {
    public static final List<String> USE_GROUPS = List.of("confluence-users", "confluence-administrators");
    private final JdbcTemplate jdbc;
    private final UserManager userManager;

    public ConfluenceUserStore(DataSource dataSource, UserManager userManager) {
        this.jdbc = new JdbcTemplate(dataSource);
        this.userManager = userManager;
    }

    record NamedUser(String name) implements ConfluenceUser {
        public String getName() {
            return name;
        }
    }

    record NamedGroup(String name) implements Group {
        public String getName() {
            return name;
        }
    }

    public ConfluenceUser getUserByName(String name) {
        if (name == null) {
            return null;
        }
        List<String> names = jdbc.queryForList("select user_name from cwd_user where lower_user_name = ?", String.class,
                name.toLowerCase());
        return names.isEmpty() ? null : new NamedUser(names.get(0));
    }

    public List<String> getMemberNamesAsList(Group group) {
        return jdbc.queryForList("select u.user_name from cwd_membership m join cwd_group g on g.id = m.parent_id "
                + "join cwd_user u on u.id = m.child_user_id where g.lower_group_name = ? order by u.user_name", String.class,
                group.getName().toLowerCase());
    }

    public Group getGroup(String groupName) {
        if (groupName == null) {
            return null;
        }
        List<String> names = jdbc.queryForList("select group_name from cwd_group where lower_group_name = ?", String.class,
                groupName.toLowerCase());
        return names.isEmpty() ? null : new NamedGroup(names.get(0));
    }

    public AccessStatus getUserAccessStatusNoExemptions(User user) {
        if (user == null) {
            return AccessStatus.NO_ACCESS;
        }
        Integer inUseGroup = jdbc.queryForObject("select count(*) from cwd_membership m join cwd_group g on g.id = m.parent_id "
                + "join cwd_user u on u.id = m.child_user_id where u.lower_user_name = ? and u.active in ('T', 't', 'true', '1') "
                + "and g.lower_group_name in (?, ?)", Integer.class, user.getName().toLowerCase(), USE_GROUPS.get(0), USE_GROUPS.get(1));
        return inUseGroup != null && inUseGroup > 0 || isConfluenceAdministrator(user) ? AccessStatus.LICENSED_ACCESS : AccessStatus.NO_ACCESS;
    }

    public boolean isConfluenceAdministrator(User user) {
        return user != null && userManager.isAdmin(user.getName());
    }

    /** Admins may do anything; other users may view when they can use Confluence. */
    public boolean hasPermission(User user, Permission permission, Object target) {
        if (isConfluenceAdministrator(user)) {
            return true;
        }
        return permission == Permission.VIEW && getUserAccessStatusNoExemptions(user).canUseConfluence();
    }
}
