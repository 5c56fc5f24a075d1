// Stand-in host: Confluence platform services (licence, directory searches, locales, in-app notifications, rendering, content, watches).
package standin.host.confluence;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.content.render.xhtml.Renderer;
import com.atlassian.confluence.core.ContentEntityManager;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.languages.LocaleManager;
import com.atlassian.confluence.license.LicenseService;
import com.atlassian.confluence.mail.notification.Notification;
import com.atlassian.confluence.mail.notification.NotificationManager;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.user.DisabledUserManager;
import com.atlassian.crowd.embedded.api.CrowdService;
import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.crowd.embedded.api.Query;
import com.atlassian.crowd.embedded.api.SearchRestriction;
import com.atlassian.crowd.embedded.api.User;
import com.atlassian.crowd.search.EntityDescriptor;
import com.atlassian.crowd.search.query.entity.restriction.BooleanRestriction;
import com.atlassian.crowd.search.query.entity.restriction.TermRestriction;
import com.atlassian.crowd.search.query.membership.MembershipQuery;
import com.atlassian.extras.api.confluence.ConfluenceLicense;
import com.atlassian.mywork.model.NotificationBuilder;
import com.atlassian.mywork.service.LocalNotificationService;
import org.springframework.jdbc.core.JdbcTemplate;
import standin.host.Host;
import standin.host.Seed;
import standin.host.services.Outbox;

import javax.inject.Inject;
import javax.inject.Named;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Host licence from the seed (user limit, server id; a negative limit is unlimited); directory
 * searches and deactivated users over cwd_*; user locales from the seed; in-app (mywork)
 * notifications written to the outbox; rendering passes the storage format through; content and
 * watches kept in memory as the host's pages and watch actions add them.
 */
@Named
public class ConfluencePlatformServices implements LicenseService, CrowdService, DisabledUserManager, LocaleManager,
        LocalNotificationService, Renderer, ContentEntityManager, NotificationManager {
    private final Host host;
    private final JdbcTemplate jdbc;
    private final Outbox outbox;
    private final AtomicLong notificationIds = new AtomicLong();
    private final List<ContentEntityObject> contents = new CopyOnWriteArrayList<>();
    private final Map<Object, Date> modified = new ConcurrentHashMap<>();

    @Inject
    public ConfluencePlatformServices(Host host, Outbox outbox) {
        this.host = host;
        this.jdbc = host.getDatabase().jdbc();
        this.outbox = outbox;
    }

    // LicenseService
    public ConfluenceLicense retrieve() {
        Seed.Licence licence = host.getSeed().licence;
        return new ConfluenceLicense() {
            public int getMaximumNumberOfUsers() {
                return licence.userLimit;
            }

            public boolean isUnlimitedNumberOfUsers() {
                return licence.userLimit < 0;
            }

            public String getServerId() {
                return licence.serverId;
            }
        };
    }

    // CrowdService
    record CrowdUser(String name, String displayName, String email, boolean active) implements User {
        public String getName() {
            return name;
        }

        public boolean isActive() {
            return active;
        }

        public String getDisplayName() {
            return displayName;
        }

        public String getEmailAddress() {
            return email;
        }
    }

    record CrowdGroup(String name) implements Group {
        public String getName() {
            return name;
        }
    }

    /** Columns of a user row, named as the Crowd user term keys (the row maps match names case-insensitively). */
    private static final String USER_PROPERTIES = "u.user_name as name, u.display_name as displayName, u.email_address as email,"
            + " u.first_name as firstName, u.last_name as lastName, u.active = 'T' as active";

    private static CrowdUser user(Map<String, Object> row) {
        return new CrowdUser((String) row.get("name"), (String) row.get("displayName"), (String) row.get("email"), Boolean.TRUE.equals(row.get("active")));
    }

    /**
     * Users or groups (or their names) whose row passes the query's restriction: all of them, the members
     * of a group, or the groups of a user by the query's membership; paged.
     */
    @SuppressWarnings("unchecked")
    public <T> Iterable<T> search(Query<T> query) {
        boolean users = query.getEntityDescriptor().getEntityType() == EntityDescriptor.Type.USER;
        String select = users ? "select " + USER_PROPERTIES + " from cwd_user u" : "select g.group_name as name, g.active = 1 as active from cwd_group g";
        String order = users ? " order by u.lower_user_name" : " order by g.lower_group_name";
        List<Map<String, Object>> rows = List.of();
        // Only two membership queries are answered: the users of a group and the groups of a user.
        // Any other kind, such as the sub-groups of a group, yields no rows here, although Crowd
        // can answer those from nested memberships.
        if (!(query instanceof MembershipQuery<T> mq)) {
            rows = jdbc.queryForList(select + order);
        } else if (mq.isFindChildren() && users) {
            rows = jdbc.queryForList(select + " join cwd_membership m on m.child_user_id = u.id join cwd_group g on g.id = m.parent_id"
                    + " where g.lower_group_name = ?" + order, mq.getEntityNameToMatch().toLowerCase(Locale.ROOT));
        } else if (!mq.isFindChildren() && !users) {
            rows = jdbc.queryForList(select + " join cwd_membership m on m.parent_id = g.id join cwd_user u on u.id = m.child_user_id"
                    + " where u.lower_user_name = ?" + order, mq.getEntityNameToMatch().toLowerCase(Locale.ROOT));
        }
        List<Object> found = new ArrayList<>();
        for (Map<String, Object> row : rows) {
            if (matches(query.getSearchRestriction(), row)) {
                String name = (String) row.get("name");
                found.add(query.getReturnType() == String.class ? name : users ? user(row) : new CrowdGroup(name));
            }
        }
        int from = Math.min(found.size(), Math.max(0, query.getStartIndex()));
        int to = query.getMaxResults() < 0 ? found.size() : Math.min(found.size(), from + query.getMaxResults());
        return (Iterable<T>) new ArrayList<>(found.subList(from, to));
    }

    /**
     * All (AND) or any (OR) of nested restrictions; a term compares the row's property ignoring case by its match mode
     * ("active" by truth: Boolean, or "T"/"true"); no restriction passes every row.
     */
    private static boolean matches(SearchRestriction restriction, Map<String, Object> row) {
        if (restriction instanceof BooleanRestriction b) {
            return b.getBooleanLogic() == BooleanRestriction.BooleanLogic.AND ? b.getRestrictions().stream().allMatch(r -> matches(r, row))
                    : b.getRestrictions().stream().anyMatch(r -> matches(r, row));
        }
        if (!(restriction instanceof TermRestriction<?> t)) {
            return true;
        }
        Object value = row.get(t.getProperty().getPropertyName());
        String wanted = String.valueOf(t.getValue()).toLowerCase(Locale.ROOT);
        if (value instanceof Boolean active) {
            return active == ("t".equals(wanted) || "true".equals(wanted));
        }
        String have = value == null ? "" : value.toString().toLowerCase(Locale.ROOT);
        return switch (t.getMatchMode()) {
            case STARTS_WITH -> have.startsWith(wanted);
            case CONTAINS -> have.contains(wanted);
            default -> have.equals(wanted);
        };
    }

    public User getUser(String name) {
        if (name == null) {
            return null;
        }
        List<Map<String, Object>> res = jdbc.queryForList("select " + USER_PROPERTIES + " from cwd_user u where u.lower_user_name = ?",
                name.toLowerCase(Locale.ROOT));
        return res.isEmpty() ? null : user(res.get(0));
    }

    public Group getGroup(String name) {
        if (name == null) {
            return null;
        }
        List<String> res = jdbc.queryForList("select group_name from cwd_group where lower_group_name = ?", String.class,
                name.toLowerCase(Locale.ROOT));
        return res.isEmpty() ? null : new CrowdGroup(res.get(0));
    }

    public boolean isUserMemberOfGroup(String userName, String groupName) {
        return host.getUsers().isUserInGroup(userName, groupName);
    }

    // DisabledUserManager
    public boolean isDisabled(String userName) {
        User u = getUser(userName);
        return u != null && !u.isActive();
    }

    public boolean isDisabled(com.atlassian.user.User user) {
        return user != null && isDisabled(user.getName());
    }

    // LocaleManager
    public Locale getLocale(com.atlassian.user.User user) {
        return host.getUsers().locale(user == null ? null : user.getName());
    }

    // LocalNotificationService: the notification goes to the outbox (kind "notification")
    public Future<com.atlassian.mywork.model.Notification> createOrUpdate(String username, com.atlassian.mywork.model.Notification n) {
        // Each call takes a fresh id from the counter, and no copy is kept, so a repeated call
        // never updates an earlier notification. The real service's createOrUpdate updates a
        // stored notification.
        com.atlassian.mywork.model.Notification stored = new NotificationBuilder(n).id(notificationIds.incrementAndGet()).user(username)
                .createNotification();
        outbox.write("notification", username, stored.getTitle() + (stored.getItemTitle() == null ? "" : ": " + stored.getItemTitle()),
                stored.getDescription());
        return CompletableFuture.completedFuture(stored);
    }

    // Renderer: the storage format is already HTML
    public String render(String storage, ConversionContext context) {
        // Storage format is returned unchanged and the context is ignored, so macros and links are
        // not converted. Confluence's renderer turns storage format into view HTML.
        return storage == null ? "" : storage;
    }

    public String render(ContentEntityObject content, ConversionContext context) {
        return content == null ? "" : render(content.getBodyAsString(), context);
    }

    // ContentEntityManager
    /** Records content the host created or changed now. */
    public void saved(ContentEntityObject content) {
        contents.removeIf(c -> c.getId() == content.getId());
        contents.add(0, content);
        modified.put(content.getId(), new Date());
    }

    public ContentEntityObject getById(long id) {
        return contents.stream().filter(c -> c.getId() == id).findFirst().orElse(null);
    }

    public List<ContentEntityObject> getContentModifiedSince(Date since) {
        // Content is found only if saved was called on this instance after the given date; content
        // never passed to saved is absent. Confluence queries its stored content instead.
        return contents.stream().filter(c -> modified.getOrDefault(c.getId(), new Date(0)).after(since)).toList();
    }

    // NotificationManager: watches added through addContentNotification / watch
    private final List<Notification> watchList = new CopyOnWriteArrayList<>();

    private static boolean same(com.atlassian.user.User a, com.atlassian.user.User b) {
        return a != null && b != null && a.getName().equalsIgnoreCase(b.getName());
    }

    /** Makes the user (by name) watch the space. */
    public void watch(String userName, Space space) {
        com.atlassian.user.User user = () -> userName;
        if (getNotificationByUserAndSpace(user, space) == null) {
            watchList.add(new Notification(user, null, space));
        }
    }

    public Notification addContentNotification(com.atlassian.user.User user, ContentEntityObject content) {
        Notification existing = getNotificationByUserAndContent(user, content);
        if (existing != null) {
            return existing;
        }
        Notification n = new Notification(user, content, null);
        watchList.add(n);
        return n;
    }

    public Notification getNotificationByUserAndContent(com.atlassian.user.User user, ContentEntityObject content) {
        return watchList.stream().filter(n -> same(n.getReceiver(), user) && n.getContent() != null && content != null
                && n.getContent().getId() == content.getId()).findFirst().orElse(null);
    }

    public Notification getNotificationByUserAndSpace(com.atlassian.user.User user, Space space) {
        return watchList.stream().filter(n -> same(n.getReceiver(), user) && n.getSpace() != null && space != null
                && n.getSpace().getKey().equals(space.getKey())).findFirst().orElse(null);
    }

    public List<Notification> getNotificationsByContent(ContentEntityObject content) {
        return watchList.stream().filter(n -> n.getContent() != null && content != null && n.getContent().getId() == content.getId()).toList();
    }

    /** Space watches (the stand-in's watches are of the whole space, whatever the type). */
    public List<Notification> getNotificationsBySpaceAndType(Space space, com.atlassian.confluence.search.service.ContentTypeEnum type) {
        return watchList.stream().filter(n -> n.getSpace() != null && space != null && n.getSpace().getKey().equals(space.getKey())).toList();
    }
}
