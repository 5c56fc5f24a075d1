// Stand-in host service (Bitbucket): users, groups and global permissions over the cwd_* tables and
// host_bb_permission; a user takes a licence seat when granted LICENSED_USER directly or by a group.
package standin.host.bitbucket;

import com.atlassian.bitbucket.permission.Permission;
import com.atlassian.bitbucket.permission.PermissionAdminService;
import com.atlassian.bitbucket.permission.PermissionService;
import com.atlassian.bitbucket.permission.SetPermissionRequest;
import com.atlassian.bitbucket.user.ApplicationUser;
import com.atlassian.bitbucket.user.DetailedUser;
import com.atlassian.bitbucket.user.UserAdminService;
import com.atlassian.bitbucket.user.UserService;
import com.atlassian.bitbucket.util.Page;
import com.atlassian.bitbucket.util.PageRequest;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.inject.Inject;
import javax.inject.Named;

import org.springframework.jdbc.core.JdbcTemplate;

import standin.host.Host;
import standin.host.HostUsers;
import standin.host.Seed;

@Named
public class BitbucketDirectory implements UserService, UserAdminService, PermissionService, PermissionAdminService {
    private static final String USER_COLUMNS = "u.id, u.user_name, u.display_name, u.email_address, u.active,"
            + " (SELECT max(a.attribute_value) FROM cwd_user_attributes a WHERE a.user_id = u.id AND a.attribute_name = 'login.lastLoginMillis')";

    private final JdbcTemplate jdbc;
    private final HostUsers users;

    @Inject
    public BitbucketDirectory(Host host) {
        this.jdbc = host.getDatabase().jdbc();
        this.users = host.getUsers();
        jdbc.execute("CREATE TABLE IF NOT EXISTS host_bb_permission (id BIGSERIAL PRIMARY KEY, permission VARCHAR(40),"
                + " group_name VARCHAR(255), user_name VARCHAR(255))");
        Integer n = jdbc.queryForObject("SELECT count(*) FROM host_bb_permission", Integer.class);
        if (n != null && n == 0) {
            for (Map.Entry<String, List<String>> e : host.getSeed().globalPermissions.entrySet()) {
                for (String group : e.getValue()) {
                    jdbc.update("INSERT INTO host_bb_permission (permission, group_name) VALUES (?, ?)", e.getKey(), group);
                }
            }
        }
    }

    record User(int id, String name, String displayName, String email, boolean active, Date lastLogin) implements DetailedUser {
        @Override
        public int getId() {
            return id;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public String getDisplayName() {
            return displayName;
        }

        @Override
        public String getEmailAddress() {
            return email;
        }

        @Override
        public boolean isActive() {
            return active;
        }

        @Override
        public Date getLastAuthenticationTimestamp() {
            return lastLogin;
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof User u && u.id == id;
        }

        @Override
        public int hashCode() {
            return id;
        }
    }

    private static User user(ResultSet rs, int row) throws SQLException {
        String last = rs.getString(6);
        return new User(rs.getInt(1), rs.getString(2), rs.getString(3), rs.getString(4), "T".equals(rs.getString(5)),
                last == null ? null : new Date(Long.parseLong(last)));
    }

    private static String lower(String s) {
        return s == null ? null : s.toLowerCase(Locale.ROOT);
    }

    @Override
    public ApplicationUser getUserByName(String userName) {
        List<User> users = jdbc.query("SELECT " + USER_COLUMNS + " FROM cwd_user u WHERE u.lower_user_name = ?",
                BitbucketDirectory::user, lower(userName));
        return users.isEmpty() ? null : users.get(0);
    }

    @Override
    public boolean isUserInGroup(ApplicationUser user, String groupName) {
        return user != null && isUserInGroup(user.getName(), groupName);
    }

    @Override
    public boolean isUserInGroup(String userName, String groupName) {
        return users.isUserInGroup(userName, groupName);
    }

    @Override
    public Page<String> findGroups(PageRequest pageRequest) {
        return Page.of(jdbc.queryForList("SELECT group_name FROM cwd_group ORDER BY lower_group_name", String.class), pageRequest);
    }

    private List<User> members(String groupName, String filter) {
        return jdbc.query("SELECT " + USER_COLUMNS + " FROM cwd_user u JOIN cwd_membership m ON m.child_id = u.id"
                + " WHERE m.lower_parent_name = ? AND u.lower_user_name LIKE ? ORDER BY u.lower_user_name",
                BitbucketDirectory::user, lower(groupName), "%" + lower(filter == null ? "" : filter) + "%");
    }

    @Override
    @SuppressWarnings({"unchecked", "rawtypes"})
    public Page<ApplicationUser> findUsersByGroup(String groupName, PageRequest pageRequest) {
        return (Page) Page.of(members(groupName, ""), pageRequest);
    }

    @Override
    @SuppressWarnings({"unchecked", "rawtypes"})
    public Page<DetailedUser> findUsersWithGroup(String groupName, String filter, PageRequest pageRequest) {
        return (Page) Page.of(members(groupName, filter), pageRequest);
    }

    @Override
    public synchronized void addMembersToGroup(String groupName, Set<String> userNames) {
        // An unknown group makes queryForMap throw Spring's EmptyResultDataAccessException, and an
        // unknown user gives an IllegalArgumentException; Bitbucket's service reports these with
        // its own NoSuchGroupException and NoSuchUserException.
        Map<String, Object> group = jdbc.queryForMap("SELECT id, group_name FROM cwd_group WHERE lower_group_name = ?", lower(groupName));
        for (String userName : userNames) {
            ApplicationUser user = getUserByName(userName);
            if (user == null) {
                throw new IllegalArgumentException("no such user: " + userName);
            }
            if (!isUserInGroup(userName, groupName)) {
                Long id = jdbc.queryForObject("SELECT coalesce(max(id), 30000) + 1 FROM cwd_membership", Long.class);
                jdbc.update("INSERT INTO cwd_membership (id, parent_id, child_id, child_user_id, parent_name, lower_parent_name,"
                        + " child_name, lower_child_name) VALUES (?,?,?,?,?,?,?,?)", id, group.get("id"), user.getId(), user.getId(),
                        group.get("group_name"), lower((String) group.get("group_name")), user.getName(), lower(user.getName()));
            }
        }
    }

    @Override
    public void addUserToGroups(String userName, Set<String> groupNames) {
        for (String groupName : groupNames) {
            addMembersToGroup(groupName, Set.of(userName));
        }
    }

    @Override
    public void removeUserFromGroup(String groupName, String userName) {
        jdbc.update("DELETE FROM cwd_membership WHERE lower_parent_name = ? AND lower_child_name = ?", lower(groupName), lower(userName));
    }

    @Override
    public Page<String> getGrantedGroups(Permission permission, PageRequest pageRequest) {
        return Page.of(jdbc.queryForList("SELECT DISTINCT group_name FROM host_bb_permission WHERE permission = ? AND group_name IS NOT NULL"
                + " ORDER BY group_name", String.class, permission.name()), pageRequest);
    }

    @Override
    public Set<String> getUsersWithPermission(Permission permission) {
        // Matches only rows that hold exactly this permission, so a user granted ADMIN or
        // SYS_ADMIN is not counted for LICENSED_USER, unlike Bitbucket, where higher global
        // permissions imply the lower ones.
        return new LinkedHashSet<>(jdbc.queryForList("SELECT u.user_name FROM cwd_user u WHERE u.active = 'T' AND ("
                + " EXISTS (SELECT 1 FROM host_bb_permission p WHERE p.permission = ? AND lower(p.user_name) = u.lower_user_name)"
                + " OR EXISTS (SELECT 1 FROM host_bb_permission p JOIN cwd_membership m ON m.lower_parent_name = lower(p.group_name)"
                + " WHERE p.permission = ? AND m.lower_child_name = u.lower_user_name)) ORDER BY u.user_name",
                String.class, permission.name(), permission.name()));
    }

    @Override
    public void setPermission(SetPermissionRequest request) {
        String user = request.getUser() == null ? null : request.getUser().getName();
        // Any project or repository in the request is ignored, and every grant is stored as
        // global. Only rows of the same permission are replaced, so a different global permission
        // held earlier by the same user or group stays, whereas Bitbucket keeps one global
        // permission per user or group.
        jdbc.update("DELETE FROM host_bb_permission WHERE permission = ? AND user_name IS NOT DISTINCT FROM ? AND group_name IS NOT DISTINCT FROM ?",
                request.getPermission().name(), user, request.getGroup());
        jdbc.update("INSERT INTO host_bb_permission (permission, group_name, user_name) VALUES (?,?,?)",
                request.getPermission().name(), request.getGroup(), user);
    }

    @Override
    public void revokeAllGlobalPermissions(ApplicationUser user) {
        jdbc.update("DELETE FROM host_bb_permission WHERE lower(user_name) = ?", lower(user.getName()));
    }
}
