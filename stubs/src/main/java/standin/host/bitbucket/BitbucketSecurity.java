// Stand-in host service (Bitbucket): the signed-in user of the request (from the host's sign-in),
// password checks against the host's users, and escalation, which runs the operation as given
// (the stand-in's services check no permissions).
package standin.host.bitbucket;

import com.atlassian.bitbucket.auth.Authentication;
import com.atlassian.bitbucket.auth.AuthenticationContext;
import com.atlassian.bitbucket.auth.AuthenticationService;
import com.atlassian.bitbucket.permission.Permission;
import com.atlassian.bitbucket.user.ApplicationUser;
import com.atlassian.bitbucket.user.EscalatedSecurityContext;
import com.atlassian.bitbucket.user.SecurityService;
import com.atlassian.bitbucket.user.UserService;
import com.atlassian.bitbucket.util.Operation;

import javax.inject.Inject;
import javax.inject.Named;

import standin.host.Host;
import standin.host.HostContext;
import standin.host.HostUsers;

@Named
public class BitbucketSecurity implements SecurityService, AuthenticationContext, AuthenticationService {
    private final HostUsers users;
    private final UserService userService;

    @Inject
    public BitbucketSecurity(Host host, UserService userService) {
        this.users = host.getUsers();
        this.userService = userService;
    }

    @Override
    public boolean isAuthenticated() {
        return getCurrentUser() != null;
    }

    @Override
    public ApplicationUser getCurrentUser() {
        String name = HostContext.currentUserName();
        return name == null ? null : userService.getUserByName(name);
    }

    @Override
    public Authentication authenticate(String userName, String password) {
        if (userName == null || password == null || !users.checkPassword(userName, password)) {
            return null;
        }
        users.recordLogin(userName);
        return new Authentication(userService.getUserByName(userName));
    }

    @Override
    public void clear() {
        HostContext.setCurrentUserName(null);
    }

    @Override
    public EscalatedSecurityContext withPermission(Permission permission, String reason) {
        return escalate(reason).withPermission(permission);
    }

    @Override
    public EscalatedSecurityContext escalate(String reason) {
        return new EscalatedSecurityContext() {
            @Override
            public EscalatedSecurityContext withPermission(Permission permission) {
                return this;
            }

            @Override
            public <T, E extends Throwable> T call(Operation<T, E> operation) throws E {
                return operation.perform();
            }

            // The body is empty, so nothing is carried onto the request. Bitbucket applies the
            // escalated context for the rest of the current request.
            @Override
            public void applyToRequest() {
            }
        };
    }
}
