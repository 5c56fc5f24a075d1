// Stand-in host service: SAL UserManager over the cwd_* tables; the remote user is the signed-in one.
package standin.host.services;

import com.atlassian.sal.api.user.UserKey;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.user.UserProfile;

import javax.inject.Inject;
import javax.inject.Named;
import javax.servlet.http.HttpServletRequest;

import standin.host.Host;
import standin.host.HostContext;
import standin.host.HostUsers;

@Named
public class HostSalUserManager implements UserManager {
    private final HostUsers users;

    @Inject
    public HostSalUserManager(Host host) {
        this.users = host.getUsers();
    }

    private UserProfile profile(HostUsers.User u) {
        if (u == null) {
            return null;
        }
        return new UserProfile() {
            public UserKey getUserKey() {
                return new UserKey(u.key());
            }

            public String getUsername() {
                return u.name;
            }

            public String getFullName() {
                return u.displayName;
            }

            public String getEmail() {
                return u.email;
            }
        };
    }

    public UserProfile getRemoteUser() {
        return profile(users.byName(HostContext.currentUserName()));
    }

    /**
     * This stub ignores the request and gives the user signed in on the current thread, where SAL
     * gives the user authenticated on that request.
     */
    public UserProfile getRemoteUser(HttpServletRequest request) {
        return getRemoteUser();
    }

    public UserProfile getRemoteUser(jakarta.servlet.http.HttpServletRequest request) {
        return getRemoteUser();
    }

    public UserKey getRemoteUserKey() {
        UserProfile p = getRemoteUser();
        return p == null ? null : p.getUserKey();
    }

    public UserKey getRemoteUserKey(HttpServletRequest request) {
        return getRemoteUserKey();
    }

    public String getRemoteUsername() {
        UserProfile p = getRemoteUser();
        return p == null ? null : p.getUsername();
    }

    public UserProfile getUserProfile(UserKey userKey) {
        return userKey == null ? null : profile(users.byKey(userKey.getStringValue()));
    }

    public UserProfile getUserProfile(String username) {
        return profile(users.byName(username));
    }

    public boolean isUserInGroup(UserKey userKey, String group) {
        return userKey != null && users.isUserInGroup(userKey.getStringValue(), group);
    }

    public boolean isUserInGroup(String username, String group) {
        return users.isUserInGroup(username, group);
    }

    public boolean isSystemAdmin(UserKey userKey) {
        return userKey != null && users.isSysadmin(userKey.getStringValue());
    }

    public boolean isSystemAdmin(String username) {
        return users.isSysadmin(username);
    }

    public boolean isAdmin(UserKey userKey) {
        return userKey != null && users.isAdmin(userKey.getStringValue());
    }

    public boolean isAdmin(String username) {
        return users.isAdmin(username);
    }

    public boolean authenticate(String username, String password) {
        return users.checkPassword(username, password);
    }
}
