// Stand-in host: Jira's home, one-node cluster, permissions, signed-in user, groups and application access.
package standin.host.jira;

import com.atlassian.application.api.ApplicationKey;
import com.atlassian.jira.application.ApplicationAuthorizationService;
import com.atlassian.jira.cluster.ClusterManager;
import com.atlassian.jira.cluster.ClusterMessageConsumer;
import com.atlassian.jira.cluster.ClusterMessagingService;
import com.atlassian.jira.cluster.Node;
import com.atlassian.jira.config.util.JiraHome;
import com.atlassian.jira.permission.GlobalPermissionKey;
import com.atlassian.jira.security.GlobalPermissionManager;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.security.PermissionManager;
import com.atlassian.jira.security.groups.GroupManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.jira.util.BuildUtilsInfo;
import com.atlassian.sal.api.executor.ThreadLocalDelegateExecutorFactory;

import java.io.File;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;

import javax.inject.Inject;
import javax.inject.Named;

import standin.host.Host;
import standin.host.HostContext;
import standin.host.UserCarryingExecutor;

/**
 * Host facts for a Jira plug-in. Home: setting "home" (default {@code <tmp>/standin-home/<schema>}),
 * shared and local home are the same folder. One node ("node1"), not clustered: messages sent to
 * other nodes reach nobody. Admin rights from the seed's admins/sysadmins. Application access
 * (seed "applications": application key -> groups) through group membership in cwd_membership.
 * Executors run tasks as the submitting thread's user. Joined for seeds with product "jira".
 */
@Named
public class JiraHostServices implements JiraHome, ClusterManager, ClusterMessagingService, GlobalPermissionManager,
        PermissionManager, JiraAuthenticationContext, GroupManager, ApplicationAuthorizationService, BuildUtilsInfo,
        ThreadLocalDelegateExecutorFactory {
    private final Host host;
    private final UserManager userManager;
    private final File home;
    private final Map<String, List<ClusterMessageConsumer>> listeners = new ConcurrentHashMap<>();

    @Inject
    public JiraHostServices(Host host, UserManager userManager) {
        this.host = host;
        this.userManager = userManager;
        this.home = host.getSettings().home();
    }

    // JiraHome
    public File getHome() {
        return home;
    }

    public File getLocalHome() {
        return home;
    }

    // ClusterManager
    public boolean isClustered() {
        return false;
    }

    public String getNodeId() {
        return "node1";
    }

    public Set<Node> getAllNodes() {
        return Set.of(new Node(getNodeId()));
    }

    public Collection<Node> findLiveNodes() {
        return getAllNodes();
    }

    // ClusterMessagingService: this node's consumers are kept; there is no other node to deliver to
    public void registerListener(String channel, ClusterMessageConsumer consumer) {
        listeners.computeIfAbsent(channel, c -> new CopyOnWriteArrayList<>()).add(consumer);
    }

    public void unregisterListener(String channel, ClusterMessageConsumer consumer) {
        listeners.getOrDefault(channel, List.of()).remove(consumer);
    }

    public void sendRemote(String channel, String message) {
        // one node: no remote consumer
    }

    // GlobalPermissionManager / PermissionManager (0 = ADMINISTER, 44 = SYSTEM_ADMIN)
    public boolean hasPermission(GlobalPermissionKey permissionKey, ApplicationUser user) {
        if (user == null) {
            return false;
        }
        if (GlobalPermissionKey.SYSTEM_ADMIN.equals(permissionKey)) {
            return host.getUsers().isSysadmin(user.getName());
        }
        return GlobalPermissionKey.ADMINISTER.equals(permissionKey) && host.getUsers().isAdmin(user.getName());
    }

    public boolean hasPermission(int permissionsId, ApplicationUser user) {
        return hasPermission(permissionsId == 0 ? GlobalPermissionKey.ADMINISTER
                : permissionsId == 44 ? GlobalPermissionKey.SYSTEM_ADMIN : null, user);
    }

    // JiraAuthenticationContext
    public ApplicationUser getLoggedInUser() {
        return userManager.getUserByName(HostContext.currentUserName());
    }

    // GroupManager
    public Collection<String> getUserNamesInGroup(String groupName) {
        return host.getDatabase().jdbc().queryForList(
                "SELECT child_name FROM cwd_membership WHERE lower_parent_name = ? AND membership_type = 'GROUP_USER' ORDER BY child_name",
                String.class, groupName.toLowerCase(Locale.ROOT));
    }

    // ApplicationAuthorizationService
    public boolean isApplicationInstalledAndLicensed(ApplicationKey key) {
        return host.getSeed().applications.containsKey(key.value());
    }

    public boolean canUseApplication(ApplicationUser user, ApplicationKey key) {
        return user != null && user.isActive() && host.getSeed().applications.getOrDefault(key.value(), List.of()).stream()
                .anyMatch(g -> host.getUsers().isUserInGroup(user.getName(), g));
    }

    // ThreadLocalDelegateExecutorFactory
    public ExecutorService createExecutorService(ExecutorService delegate) {
        return new UserCarryingExecutor(delegate);
    }
}
