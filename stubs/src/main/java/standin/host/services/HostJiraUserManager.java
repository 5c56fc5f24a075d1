// Stand-in host service: Jira's user lookups over the cwd_* tables (user key = lower-case user name).
package standin.host.services;

import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;

import javax.inject.Inject;
import javax.inject.Named;

import standin.host.Host;
import standin.host.HostUsers;

@Named
public class HostJiraUserManager implements UserManager {
    private final HostUsers users;

    @Inject
    public HostJiraUserManager(Host host) {
        this.users = host.getUsers();
    }

    static ApplicationUser toApplicationUser(HostUsers.User u) {
        if (u == null) {
            return null;
        }
        return new ApplicationUser() {
            public String getKey() {
                return u.key();
            }

            public String getUsername() {
                return u.name;
            }

            public String getName() {
                return u.name;
            }

            public String getDisplayName() {
                return u.displayName;
            }

            public String getEmailAddress() {
                return u.email;
            }

            public boolean isActive() {
                return u.active;
            }

            public Long getId() {
                return u.id;
            }

            @Override
            public String toString() {
                return u.name + "(" + u.key() + ")";
            }
        };
    }

    public ApplicationUser getUserByKey(String userKey) {
        return toApplicationUser(users.byKey(userKey));
    }

    public ApplicationUser getUserByName(String userName) {
        return toApplicationUser(users.byName(userName));
    }
}
