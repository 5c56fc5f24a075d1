// Stand-in host: the Confluence services behind the host API interfaces (homes, settings, one-node cluster, i18n, executors).
package standin.host.confluence;

import com.atlassian.confluence.cluster.ClusterManager;
import com.atlassian.confluence.cluster.ClusterNodeInformation;
import com.atlassian.confluence.security.SpacePermissionManager;
import com.atlassian.confluence.setup.BootstrapManager;
import com.atlassian.confluence.setup.settings.Settings;
import com.atlassian.confluence.setup.settings.SettingsManager;
import com.atlassian.confluence.util.i18n.I18NBean;
import com.atlassian.confluence.util.i18n.I18NBeanFactory;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.executor.ThreadLocalDelegateExecutorFactory;
import standin.host.Host;
import standin.host.UserCarryingExecutor;

import java.io.File;
import java.net.InetSocketAddress;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.concurrent.ExecutorService;

import javax.inject.Inject;
import javax.inject.Named;

/**
 * Host facts for a Confluence plug-in: the local home (setting "home", default
 * {@code <tmp>/standin-home/<schema>}), its {@code shared-home} sub-folder, base URL from the SAL
 * application properties, a single cluster node, the host's and the plug-in's i18n texts, and
 * executors that carry the signed-in user.
 */
@Named
public class ConfluenceHostServices implements BootstrapManager, SettingsManager, ClusterManager,
        SpacePermissionManager, I18NBeanFactory, ThreadLocalDelegateExecutorFactory {
    private final Host host;
    private final File home;
    private final ApplicationProperties applicationProperties;
    private final ClusterNodeInformation node;

    @Inject
    public ConfluenceHostServices(Host host, ApplicationProperties applicationProperties) {
        this.host = host;
        this.home = host.getSettings().home();
        this.applicationProperties = applicationProperties;
        this.node = new ClusterNodeInformation() {
            public String getAnonymizedNodeIdentifier() {
                return "node1";
            }

            public Optional<String> humanReadableNodeName() {
                return Optional.of("standin-node");
            }

            public InetSocketAddress getLocalSocketAddress() {
                return new InetSocketAddress("127.0.0.1", 0);
            }
        };
    }

    // BootstrapManager
    public File getLocalHome() {
        return home;
    }

    public File getSharedHome() {
        File shared = new File(home, "shared-home");
        shared.mkdirs();
        return shared;
    }

    public String getConfiguredLocalHome() {
        return home.getPath();
    }

    public String getConfluenceHome() {
        return home.getPath();
    }

    public String getApplicationHome() {
        return home.getPath();
    }

    public String getHibernateDialect() {
        // A fixed PostgreSQL dialect is returned whatever database the host uses. Confluence
        // reports the dialect of its configured database.
        return "com.atlassian.confluence.impl.hibernate.dialect.PostgreSQLDialect";
    }

    // SettingsManager
    public Settings getGlobalSettings() {
        Settings settings = new Settings();
        settings.setBaseUrl(applicationProperties.getBaseUrl());
        settings.setBackupPath(new File(home, "backups").getPath());
        return settings;
    }

    // SpacePermissionManager: USECONFLUENCE for confluence-users and confluence-administrators, the admin permissions for the latter
    public List<com.atlassian.confluence.security.SpacePermission> getGlobalPermissions(String permissionType) {
        // Groups are fixed per permission type, and any other type gives an empty list. Confluence
        // reads the granted global permissions from its store.
        List<String> groups = "USECONFLUENCE".equals(permissionType) ? ConfluenceUserStore.USE_GROUPS
                : "ADMINISTRATECONFLUENCE".equals(permissionType) || "SYSTEMADMINISTRATOR".equals(permissionType)
                ? List.of("confluence-administrators") : List.of();
        return groups.stream().map(g -> com.atlassian.confluence.security.SpacePermission.createGroupSpacePermission(permissionType, null, g)).toList();
    }

    // ClusterManager: one node, not clustered
    public boolean isClustered() {
        return false;
    }

    public ClusterNodeInformation getThisNodeInformation() {
        return node;
    }

    public Collection<ClusterNodeInformation> getAllNodesInformation() {
        return List.of(node);
    }

    public com.atlassian.confluence.cluster.ClusterInformation getClusterInformation() {
        return () -> "standin";
    }

    // I18NBeanFactory
    public I18NBean getI18NBean() {
        return getI18NBean(Locale.ENGLISH);
    }

    public I18NBean getI18NBean(Locale locale) {
        return key -> host.getTexts().text(locale, key);
    }

    // ThreadLocalDelegateExecutorFactory: tasks run as the submitting thread's user
    public ExecutorService createExecutorService(ExecutorService delegate) {
        return new UserCarryingExecutor(delegate);
    }
}
