// Stand-in host services (Bitbucket): host licence (from the seed), log levels, the one cluster
// node with its topics (messages delivered locally, in order, on the publishing thread), i18n from
// the part's bundles, and the product's logout event.
package standin.host.bitbucket;

import com.atlassian.bitbucket.cluster.ClusterService;
import com.atlassian.bitbucket.i18n.I18nService;
import com.atlassian.bitbucket.license.BitbucketServerLicense;
import com.atlassian.bitbucket.license.LicenseService;
import com.atlassian.bitbucket.log.LoggingService;
import com.atlassian.bitbucket.nav.NavBuilder;
import com.atlassian.bitbucket.permission.Permission;
import com.atlassian.bitbucket.permission.PermissionService;
import com.atlassian.bitbucket.topic.MessageEvent;
import com.atlassian.bitbucket.topic.Topic;
import com.atlassian.bitbucket.topic.TopicListener;
import com.atlassian.bitbucket.topic.TopicService;
import com.atlassian.bitbucket.topic.TopicSettings;
import com.atlassian.bitbucket.user.UserService;
import com.atlassian.stash.internal.event.LogoutSuccessEvent;

import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.inject.Inject;
import javax.inject.Named;

import standin.host.Host;
import standin.host.HostContext;
import standin.host.HostLogoutEvent;
import standin.host.Seed;

@Named
public class BitbucketHostServices implements LicenseService, LoggingService, ClusterService, TopicService, I18nService,
        NavBuilder, HostLogoutEvent {
    private static final String NODE_ID = "node-1";

    private final Host host;
    private final PermissionService permissionService;
    private final UserService userService;
    private final Map<String, String> levels = new ConcurrentHashMap<>();
    private final Map<String, LocalTopic<?>> topics = new ConcurrentHashMap<>();

    @Inject
    public BitbucketHostServices(Host host, PermissionService permissionService, UserService userService) {
        this.host = host;
        this.permissionService = permissionService;
        this.userService = userService;
    }

    @Override
    public BitbucketServerLicense get() {
        Seed.Licence licence = host.getSeed().licence;
        return new BitbucketServerLicense() {
            @Override
            public String getServerId() {
                return licence.serverId;
            }

            @Override
            public boolean isUnlimitedNumberOfUsers() {
                return licence.userLimit <= 0;
            }

            @Override
            public int getMaximumNumberOfUsers() {
                return licence.userLimit;
            }
        };
    }

    @Override
    public int getLicensedUsersCount() {
        return permissionService.getUsersWithPermission(Permission.LICENSED_USER).size();
    }

    @Override
    public String getLevel(String loggerName) {
        return levels.getOrDefault(loggerName, "INFO");
    }

    @Override
    public void setLevel(String loggerName, String level) {
        levels.put(loggerName, level.toUpperCase(Locale.ROOT));
    }

    @Override
    public String getNodeId() {
        // The id is the same fixed value every time, unlike Bitbucket, where it names the node
        // that is running.
        return NODE_ID;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> Topic<T> getTopic(String name, TopicSettings<T> settings) {
        // The settings are ignored, and a later call with the same name gets the first topic
        // whatever settings it passes, unlike Bitbucket, which applies them to how the topic
        // delivers.
        return (Topic<T>) topics.computeIfAbsent(name, LocalTopic::new);
    }

    @Override
    public String getMessagePattern(String key) {
        String user = HostContext.currentUserName();
        return host.getTexts().text(host.getUsers().locale(user), key);
    }

    @Override
    public Object create(String userName) {
        return new LogoutSuccessEvent(this, userService.getUserByName(userName));
    }

    private static final class LocalTopic<T> implements Topic<T> {
        private final String name;
        private final Map<String, TopicListener<T>> listeners = new ConcurrentHashMap<>();

        LocalTopic(String name) {
            this.name = name;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public synchronized void publish(T message) {
            MessageEvent<T> event = new MessageEvent<>(name, NODE_ID, message);
            // Listeners run one after another on the caller's thread, so an exception from one
            // stops delivery to the rest and reaches the publisher. Bitbucket delivers to
            // listeners asynchronously and on every cluster node.
            listeners.values().forEach(l -> l.onMessage(event));
        }

        @Override
        public String subscribe(TopicListener<T> listener) {
            String id = UUID.randomUUID().toString();
            listeners.put(id, listener);
            return id;
        }

        @Override
        public void unsubscribe(String subscriptionId) {
            listeners.remove(subscriptionId);
        }
    }
}
