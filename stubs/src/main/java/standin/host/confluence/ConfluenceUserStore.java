// Stand-in host: Confluence users, groups, "can use" and admin checks over the host's cwd_* tables.
package standin.host.confluence;

import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.security.access.AccessStatus;
import com.atlassian.confluence.security.access.ConfluenceAccessManager;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.user.Group;
import com.atlassian.user.GroupManager;
import com.atlassian.sal.api.user.UserKey;
import com.atlassian.user.User;
import com.atlassian.user.search.page.DefaultPager;
import com.atlassian.user.search.page.Pager;
import org.springframework.jdbc.core.JdbcTemplate;

import standin.host.Host;
import standin.host.HostUsers;

import java.util.List;

import javax.inject.Inject;
import javax.inject.Named;

/**
 * Reads the users, groups and memberships the host keeps in {@code cwd_user}, {@code cwd_group}
 * and {@code cwd_membership}. An active user may use Confluence when a member of
 * {@code confluence-users} or {@code confluence-administrators}, or an admin; admin flags come
 * from the seed.
 */
@Named
public class ConfluenceUserStore implements UserAccessor, GroupManager, ConfluenceAccessManager, PermissionManager {
    public static final List<String> USE_GROUPS = List.of("confluence-users", "confluence-administrators");
    private final JdbcTemplate jdbc;
    private final HostUsers users;

    @Inject
    public ConfluenceUserStore(Host host) {
        this.jdbc = host.getDatabase().jdbc();
        this.users = host.getUsers();
    }

    record NamedUser(String name) implements ConfluenceUser {
        public String getName() {
            return name;
        }

        public UserKey getKey() {
            return new UserKey(name.toLowerCase());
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

    public Pager<ConfluenceUser> getMembers(Group group) {
        return new DefaultPager<>(getMemberNamesAsList(group).stream().<ConfluenceUser>map(NamedUser::new).toList());
    }

    public List<String> getGroupNames(User user) {
        return user == null ? List.of() : getGroupNamesForUserName(user.getName());
    }

    public List<String> getGroupNamesForUserName(String userName) {
        return jdbc.queryForList("select g.group_name from cwd_membership m join cwd_group g on g.id = m.parent_id "
                + "join cwd_user u on u.id = m.child_user_id where u.lower_user_name = ? order by g.group_name", String.class,
                userName.toLowerCase());
    }

    public Pager<Group> getGroups(User user) {
        return new DefaultPager<>(getGroupNames(user).stream().<Group>map(NamedGroup::new).toList());
    }

    public List<Group> getGroupsAsList() {
        return jdbc.queryForList("select group_name from cwd_group order by group_name", String.class).stream()
                .<Group>map(NamedGroup::new).toList();
    }

    public int countLicenseConsumingUsers() {
        return getUserNamesWithConfluenceAccess().size();
    }

    /** Active users in a group holding USECONFLUENCE (confluence-users, confluence-administrators), and admins. */
    public List<String> getUserNamesWithConfluenceAccess() {
        return jdbc.queryForList("select user_name from cwd_user where active = 'T' order by user_name", String.class).stream()
                .filter(name -> getUserAccessStatusNoExemptions(new NamedUser(name)).canUseConfluence()).toList();
    }

    public void addMembership(Group group, User user) {
        if (group == null || user == null || hasMembership(group, user)) {
            return;
        }
        Long groupId = jdbc.queryForObject("select id from cwd_group where lower_group_name = ?", Long.class, group.getName().toLowerCase());
        Long userId = jdbc.queryForObject("select id from cwd_user where lower_user_name = ?", Long.class, user.getName().toLowerCase());
        Long id = jdbc.queryForObject("select coalesce(max(id), 0) + 1 from cwd_membership", Long.class);
        jdbc.update("insert into cwd_membership (id, parent_id, child_id, child_user_id, parent_name, lower_parent_name, child_name,"
                + " lower_child_name) values (?,?,?,?,?,?,?,?)", id, groupId, userId, userId, group.getName(),
                group.getName().toLowerCase(), user.getName(), user.getName().toLowerCase());
    }

    public void removeMembership(Group group, User user) {
        if (group == null || user == null) {
            return;
        }
        jdbc.update("delete from cwd_membership where parent_id = (select id from cwd_group where lower_group_name = ?)"
                + " and child_user_id = (select id from cwd_user where lower_user_name = ?)", group.getName().toLowerCase(),
                user.getName().toLowerCase());
    }

    public boolean hasMembership(Group group, User user) {
        if (group == null || user == null) {
            return false;
        }
        Integer n = jdbc.queryForObject("select count(*) from cwd_membership m join cwd_group g on g.id = m.parent_id "
                + "join cwd_user u on u.id = m.child_user_id where g.lower_group_name = ? and u.lower_user_name = ?", Integer.class,
                group.getName().toLowerCase(), user.getName().toLowerCase());
        return n != null && n > 0;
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
        return user != null && users.isAdmin(user.getName());
    }

    private static final ThreadLocal<Boolean> EXEMPT = ThreadLocal.withInitial(() -> false);

    public void withExemption(Runnable task) {
        boolean before = EXEMPT.get();
        EXEMPT.set(true);
        try {
            task.run();
        } finally {
            EXEMPT.set(before);
        }
    }

    /**
     * Every user gets the same fixed preferences here, whatever the argument; Confluence's
     * UserAccessor returns the given user's own stored preferences.
     */
    public com.atlassian.confluence.user.UserPreferences getUserPreferences(User user) {
        return new com.atlassian.confluence.user.UserPreferences(true, true);
    }

    /** Admins may do anything; other users may view when they can use Confluence. */
    public boolean hasPermission(User user, Permission permission, Object target) {
        // The target argument is never read, so space and page permissions play no part in the
        // answer. Confluence's PermissionManager checks the permission against the given target,
        // such as the permissions of the space it belongs to.
        if (EXEMPT.get() || isConfluenceAdministrator(user)) {
            return true;
        }
        return permission == Permission.VIEW && getUserAccessStatusNoExemptions(user).canUseConfluence();
    }

    public boolean exists(String name) {
        return getUserByName(name) != null;
    }

    public void addMembership(String groupName, String userName) {
        addMembership(getGroup(groupName), getUserByName(userName));
    }

    /** Groups whose names match the query's terms (all of them, or any for a "match any" query). */
    @SuppressWarnings("unchecked")
    public com.atlassian.user.search.SearchResult<Group> findGroups(com.atlassian.user.search.query.Query<Group> query) {
        java.util.function.Predicate<Group> match;
        if (query instanceof com.atlassian.user.search.query.MultiTermBooleanQuery<Group> q) {
            match = g -> q.isAND() ? q.getTerms().stream().allMatch(t -> t.matches(g.getName()))
                    : q.getTerms().stream().anyMatch(t -> t.matches(g.getName()));
        } else if (query instanceof com.atlassian.user.search.query.TermQuery<Group> t) {
            match = g -> t.matches(g.getName());
        } else {
            match = g -> true;
        }
        List<Group> found = getGroupsAsList().stream().filter(match).toList();
        return () -> new DefaultPager<>(found);
    }

    /** The stand-in keeps no pictures: everyone has the default one. */
    public com.atlassian.confluence.user.actions.ProfilePictureInfo getUserProfilePicture(User user) {
        return new com.atlassian.confluence.user.actions.ProfilePictureInfo(com.atlassian.confluence.user.actions.ProfilePictureInfo.DEFAULT_PATH);
    }

    public ConfluenceUser createUser(User user, com.atlassian.user.security.password.Credential credential) {
        String name = user.getName();
        String display = user.getFullName() == null ? name : user.getFullName();
        String email = user.getEmail() == null ? "" : user.getEmail();
        java.sql.Timestamp now = new java.sql.Timestamp(System.currentTimeMillis());
        Long id = jdbc.queryForObject("select coalesce(max(id), 0) + 1 from cwd_user", Long.class);
        jdbc.update("insert into cwd_user (id, user_name, lower_user_name, display_name, lower_display_name, email_address,"
                + " lower_email_address, active, is_active, credential, external_id, created_date, updated_date)"
                + " values (?,?,?,?,?,?,?,'T','T',?,?,?,?)", id, name, name.toLowerCase(), display, display.toLowerCase(), email,
                email.toLowerCase(), credential == null ? null : credential.getCredential(), "ext-" + name, now, now);
        return new NamedUser(name);
    }

    public void removeUser(User user) {
        if (user == null) {
            return;
        }
        jdbc.update("delete from cwd_membership where child_user_id = (select id from cwd_user where lower_user_name = ?)",
                user.getName().toLowerCase());
        jdbc.update("delete from cwd_user_attributes where user_id = (select id from cwd_user where lower_user_name = ?)",
                user.getName().toLowerCase());
        jdbc.update("delete from cwd_user where lower_user_name = ?", user.getName().toLowerCase());
    }
}
