/*
 * Runs the plugin's servlet filters, event listeners, web-resource condition, URL transformer and
 * cluster handling against one host that is started once for the whole class. Most tests drive the
 * host over HTTP, and the filter tests build requests as proxies instead. The schema stays alive
 * until stop, so group memberships, outbox entries and saved access rows from one test remain for
 * the next. Before each test, settings only resets the seat group, the waiting group, a queue size
 * of 10 and the helper cache. Most assertions ask, through seated, whether a user is in
 * confluence-users before and after a request.
 */
package de.landevex.apps.confluence.ium;

import com.atlassian.confluence.cluster.ClusterManager;
import com.atlassian.confluence.event.events.cluster.ClusterEventWrapper;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.webresource.api.QueryParams;
import com.atlassian.webresource.api.url.UrlBuilder;
import com.atlassian.user.GroupManager;

import de.landevex.apps.confluence.ium.analytical.UserActionEvent;
import de.landevex.apps.confluence.ium.authorisation.IUMFilterAuthorisation;
import de.landevex.apps.confluence.ium.conditions.IsUserInGroupsCondition2;
import de.landevex.apps.confluence.ium.config.DAO;
import de.landevex.apps.confluence.ium.listener.SyncListener;
import de.landevex.apps.confluence.ium.model.NavUser;
import de.landevex.apps.confluence.ium.repository.NavUserRepository;
import de.landevex.apps.confluence.ium.servlet.filter.AccessLogFilter;
import de.landevex.apps.confluence.ium.servlet.filter.LandevexUserSessionTracker;
import de.landevex.apps.confluence.ium.transformer.NoCacheTransformer;
import de.landevex.apps.confluence.ium.util.IUMHelperCacheService;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpSession;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import standin.host.HostFixture;
import standin.host.confluence.HostLoggingConfigService;
import standin.host.services.Outbox;

import java.lang.reflect.Proxy;
import java.net.CookieManager;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The part's filters and listeners on the host: activity log, cache eviction, temporary seats, resources, cluster messages. */
class IumFiltersTest {
    /**
     * Shared by every test; start creates it and stop closes it.
     */
    static HostFixture host;

    @BeforeAll
    static void start() throws Exception {
        // The process id in the schema name keeps two runs on the same database server apart; the
        // seed file supplies the users, and the two settings tell the host its table prefix and
        // which package to scan for components.
        host = HostFixture.schema("ium_filters_test_" + ProcessHandle.current().pid()).seed("classpath:ium-sso-seed.json")
                .setting("ao.prefix", "AO_DD5258").setting("scan", "de.landevex.apps.confluence.ium").start();
    }

    @AfterAll
    static void stop() throws Exception {
        // This runs before close because it goes through the host's own database connection.
        host.host().getDatabase().jdbc().execute("DROP SCHEMA IF EXISTS " + host.host().getDatabase().getSchema() + " CASCADE");
        host.close();
    }

    @BeforeEach
    void settings() {
        // Each test starts with confluence-users as the seat group, ium-waiting as the waiting
        // group and room for 10. The cache is emptied so answers cached in an earlier test are not
        // reused.
        DAO.updateIUMGroup("confluence-users");
        DAO.updateIUMGroupDisabled("ium-waiting");
        DAO.updateQueueSize("10");
        host.component(IUMHelperCacheService.class).removeAllCache();
    }

    /**
     * Reads membership straight from UserAccessor rather than the plugin's cache, so it shows the
     * stored state after a request.
     */
    static boolean seated(String user) {
        return host.component(UserAccessor.class).getGroupNamesForUserName(user).contains("confluence-users");
    }

    /**
     * Records the user name of each UserActionEvent published while it is registered; the
     * copy-on-write list lets the publishing side add while the test thread later reads it, with
     * no lock.
     */
    public static class AuditListener {
        final List<String> audited = new java.util.concurrent.CopyOnWriteArrayList<>();

        @com.atlassian.event.api.EventListener
        public void on(UserActionEvent e) {
            audited.add(e.getUser().getName());
        }
    }

    @Test
    void accessLogFilterAuditsWhenOnAndRecordsTheSignedInUsersAccessOnceTheSessionIsJoined() throws Exception {
        // The cookie manager keeps the session cookie from the first menu request, so the second
        // one joins that session.
        HttpClient browser = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
        String basic = "Basic " + Base64.getEncoder().encodeToString("ena:ena".getBytes(StandardCharsets.UTF_8));
        HttpRequest menu = HttpRequest.newBuilder(URI.create(host.baseUrl() + "/plugins/menu")).header("Authorization", basic).build();
        NavUserRepository navUsers = host.component(NavUserRepository.class);
        AuditListener auditListener = new AuditListener();
        host.component(EventPublisher.class).register(auditListener);
        // Auditing is on only for the first request; the finally block turns it off and
        // unregisters the listener even if the request fails, so later tests neither emit audit
        // events nor feed this listener.
        DAO.updateAuditStatus("true");
        try {
            assertEquals(200, browser.send(menu, HttpResponse.BodyHandlers.ofString()).statusCode());
        } finally {
            DAO.updateAuditStatus("false");
            host.component(EventPublisher.class).unregister(auditListener);
        }
        // Exactly one event for ena, from the audited first request.
        assertEquals(List.of("ena"), auditListener.audited);
        assertEquals(0, navUsers.getByUserName("ena").length); // a new session is not counted
        // This request carries the session cookie, so the filter saves one row for ena whose
        // access time must fall within the last minute.
        browser.send(menu, HttpResponse.BodyHandlers.ofString());
        NavUser[] rows = navUsers.getByUserName("ena");
        assertEquals(1, rows.length);
        assertTrue(System.currentTimeMillis() - rows[0].getLastAccessTime().getTime() < 60_000);
    }

    @Test
    void hostGroupActionsEvictTheCachedAccessWhereADirectChangeDoesNot() throws Exception {
        IUMHelperCacheService cache = host.component(IUMHelperCacheService.class);
        UserAccessor users = host.component(UserAccessor.class);
        assertFalse(cache.isUserInEnableGroups("disa"));
        // A membership added straight through UserAccessor leaves the cached false answer in
        // place; it is removed again so the admin action below starts from a non-member.
        users.addMembership("confluence-users", "disa");
        assertFalse(cache.isUserInEnableGroups("disa"));
        users.removeMembership(host.component(GroupManager.class).getGroup("confluence-users"), users.getUserByName("disa"));

        // The same change made through the host's admin action does evict the entry: the cache
        // answers true afterwards, and the removal action turns it back to false.
        HostFixture.Response r = host.post("/admin/users/adduserstogroup.action", "admin",
                Map.of("membersOfGroupTerm", "confluence-users", "usersToAdd", "disa"));
        assertEquals(200, r.status, r.body);
        assertTrue(cache.isUserInEnableGroups("disa"));
        host.post("/admin/users/removeuserfromgroup.action", "admin", Map.of("membersOfGroupTerm", "confluence-users", "username", "disa"));
        assertFalse(cache.isUserInEnableGroups("disa"));
    }

    @Test
    void gatekeeperEvaluatesAWaitingUserSeatedAndTakesTheSeatBackWhenTheResultIsRead() throws Exception {
        // The same evaluation requested by ena leaves disa unseated; only the admin's request
        // seats her.
        host.post("/plugins/gatekeeper-plugin/space/init-evaluator.action", "ena", Map.of("userFilter", "disa", "spaceFilter", "DOC"));
        assertFalse(seated("disa"));
        HostFixture.Response r = host.post("/plugins/gatekeeper-plugin/space/init-evaluator.action", "admin",
                Map.of("userFilter", "disa", "spaceFilter", "DOC"));
        assertTrue(r.body.contains("\"jobId\""), r.body);
        assertTrue(seated("disa"));
        // The regex replaces the whole body with the captured jobId value.
        String jobId = r.body.replaceAll(".*\"jobId\":\"([^\"]+)\".*", "$1");
        // Reading the job result reports disa's view of DOC and takes the lent seat back.
        r = host.get("/plugins/gatekeeper-plugin/space/permissions.action?jobId=" + jobId, "admin");
        assertTrue(r.body.contains("\"disa\":{\"DOC\":true}"), r.body);
        assertFalse(seated("disa"));

        // The explain action answers canView true and still leaves disa unseated afterwards.
        r = host.get("/plugins/gatekeeper-plugin/space/explain.action?type=user&username=disa&spaceKey=DOC", "admin");
        assertTrue(r.body.contains("\"canView\":true"), r.body);
        assertFalse(seated("disa"));
    }

    @Test
    void comalaAssignmentSeatsWaitingAssigneesForTheRequestOnly() throws Exception {
        // The assignment answers as if disa may use Confluence, but after the request she is back
        // to being unseated and still in ium-waiting.
        HostFixture.Response r = host.send("POST", "/rest/cw/1/content/100/approvals/assign", "admin", "application/json",
                "{\"assignees\":[{\"username\":\"disa\"}]}");
        assertTrue(r.body.contains("\"canUseConfluence\":true"), r.body);
        assertFalse(seated("disa"));
        assertTrue(host.component(UserAccessor.class).getGroupNamesForUserName("disa").contains("ium-waiting"));
    }

    @Test
    void blogPostMentioningAWaitingUserSendsTheMentionWithALentSeatThatTheAccessJobTakesBack() throws Exception {
        HostFixture.Response r = host.post("/host/confluence/page", "admin", Map.of("space", "DOC", "title", "Roadmap",
                "type", "blogpost", "body", "<p>Hi <ac:link><ri:user ri:username=\"nuser\"/></ac:link></p>"));
        assertEquals(200, r.status, r.body);
        List<Map<String, Object>> outbox = host.component(Outbox.class).entries();
        assertTrue(outbox.stream().anyMatch(m -> "notification".equals(m.get("kind")) && "nuser".equals(m.get("recipient"))), outbox::toString);
        assertTrue(outbox.stream().anyMatch(m -> "mail".equals(m.get("kind")) && "nuser@example.com".equals(m.get("recipient"))
                && String.valueOf(m.get("subject")).contains("mentioned you on \"Roadmap\"")), outbox::toString);
        // the author, set while the mention was sent, stays with that request: no pooled thread answers it to anyone
        ExecutorService anonymous = Executors.newFixedThreadPool(32);
        // 64 requests with no user are sent from 32 threads, so many run at once, and every body
        // must show a null userName.
        List<Future<HostFixture.Response>> polls = new java.util.ArrayList<>();
        for (int i = 0; i < 64; i++) {
            polls.add(anonymous.submit(() -> host.get("/rest/IUM/latest/disable/active", null)));
        }
        for (Future<HostFixture.Response> poll : polls) {
            assertTrue(poll.get().body.contains("\"userName\":null"), poll.get().body);
        }
        anonymous.shutdown();
        // Polls up to 150 times at 100 ms, about 15 seconds, for the access job to take nuser's
        // seat back. The loop stops as soon as the seat is gone, and the assert fails if it never
        // goes.
        for (int i = 0; i < 150 && seated("nuser"); i++) {
            Thread.sleep(100);
        }
        assertFalse(seated("nuser"));
    }

    @Test
    void attachmentAddedAndUpdatedAndCommentEditedOnAPageMailTheWaitingSpaceWatcher() throws Exception {
        // disa watches space DOC; the page id is every digit left after stripping the rest of the
        // response body.
        assertEquals(200, host.post("/host/confluence/space/DOC/watch", "admin", Map.of("user", "disa")).status);
        String page = host.post("/host/confluence/page", "admin", Map.of("space", "DOC", "title", "Specs")).body.replaceAll("\\D", "");
        // Two uploads of spec.pdf with different comments must give exactly two attachment mails
        // to disa. The comment created as draft and edited to final must give at least one
        // edited-comment mail.
        for (String comment : List.of("first", "second")) {
            assertEquals(200, host.post("/host/confluence/page/" + page + "/attachment", "admin", Map.of("name", "spec.pdf", "comment", comment)).status);
        }
        String comment = host.post("/host/confluence/page/" + page + "/comment", "admin", Map.of("body", "draft")).body.replaceAll("\\D", "");
        assertEquals(200, host.post("/host/confluence/page/" + page + "/comment/" + comment, "admin", Map.of("body", "final")).status);
        List<Map<String, Object>> outbox = host.component(Outbox.class).entries();
        assertEquals(2, outbox.stream().filter(m -> "disa@example.com".equals(m.get("recipient"))
                && String.valueOf(m.get("body")).contains("attached a file to <b>Specs</b>")).count(), outbox::toString);
        assertTrue(outbox.stream().anyMatch(m -> "disa@example.com".equals(m.get("recipient"))
                && String.valueOf(m.get("body")).contains("edited a comment on <b>Specs</b>")), outbox::toString);
    }

    /**
     * Builds a minimal request as a dynamic proxy. Its session answers getAttribute with user only
     * for the Seraph user-id key, and getRequestURL returns url. setAttribute writes into
     * attributes so the test can read what a filter set; every other method returns null.
     */
    static HttpServletRequest request(String user, String url, Map<String, Object> attributes) {
        HttpSession session = (HttpSession) Proxy.newProxyInstance(IumFiltersTest.class.getClassLoader(), new Class<?>[]{HttpSession.class},
                (p, m, a) -> m.getName().equals("getAttribute") && a[0].equals("seraph_defaultauthenticator_user_id") ? user : null);
        return (HttpServletRequest) Proxy.newProxyInstance(IumFiltersTest.class.getClassLoader(), new Class<?>[]{HttpServletRequest.class},
                (p, m, a) -> switch (m.getName()) {
                    case "getSession" -> session;
                    case "getRequestURL" -> new StringBuffer(url);
                    case "setAttribute" -> attributes.put((String) a[0], a[1]);
                    default -> null;
                });
    }

    @Test
    void accessLogFilterHandsAFailureOfThePageBackToTheContainer() {
        // The chain throws a ServletException, and the filter must let it through rather than
        // swallow it; a null response is enough for this path.
        AccessLogFilter filter = new AccessLogFilter(host.component(LandevexUserSessionTracker.class), host.component(EventPublisher.class));
        assertThrows(ServletException.class, () -> filter.doFilter(request("ena", host.baseUrl() + "/display/DOC/Home", new HashMap<>()), null,
                (rq, rs) -> { throw new ServletException("page failed"); }));
    }

    @Test
    void authorisationFilterMarksWaitingUsersAuthenticatedOutsideItsSkipList() throws Exception {
        // Each case is user, path and the expected os_authstatus attribute. Only disa on a page
        // gets success; the REST and login paths, and ena, who is not waiting, leave it unset.
        IUMFilterAuthorisation filter = new IUMFilterAuthorisation(host.component(UserManager.class), host.component(UserAccessor.class));
        String[][] cases = {{"disa", "/display/DOC/Home", "success"}, {"disa", "/rest/api/space", null},
                {"disa", "/plugins/servlet/login", null}, {"ena", "/display/DOC/Home", null}};
        for (String[] c : cases) {
            Map<String, Object> attributes = new HashMap<>();
            filter.doFilter(request(c[0], host.baseUrl() + c[1], attributes), null, (rq, rs) -> { });
            assertEquals(c[2], attributes.get("os_authstatus"), c[0] + " " + c[1]);
        }
    }

    @Test
    void seatCheckResourceIsServedOnlyToWaitingUsersThroughTheNoCacheTransformer() throws Exception {
        // disa must get the file byte for byte as it is on the test classpath; ena gets 404.
        String path = "/download/resources/de.landevex.apps.confluence.IUM.IUM4Confluence:disabled-user-resources/ium-check.js";
        HostFixture.Response r = host.get(path, "disa");
        assertEquals(200, r.status);
        String file = new String(IumFiltersTest.class.getResourceAsStream("/js/ium-check.js").readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(file, r.body);
        assertEquals(404, host.get(path, "ena").status);
        // A download without a signed-in user reads the user from the URL the condition added.
        IsUserInGroupsCondition2 condition = new IsUserInGroupsCondition2(host.component(UserManager.class), host.component(UserAccessor.class), null);
        assertTrue(condition.shouldDisplay(QueryParams.of(Map.of("landevex-user", "disa"))));
        assertFalse(condition.shouldDisplay(QueryParams.of(Map.of("landevex-user", "ena"))));

        // The anonymous UrlBuilder records what the transformer adds to the query string and drops
        // hash entries; ts-landevex must parse as a positive number.
        Map<String, String> query = new HashMap<>();
        new NoCacheTransformer(null).makeUrlBuilder(null).addToUrl(new UrlBuilder() {
            public void addToQueryString(String key, String value) {
                query.put(key, value);
            }

            public void addToHash(String name, Object value) {
            }
        });
        assertTrue(Long.parseLong(query.get("ts-landevex")) > 0, query.toString());
    }

    @Test
    void loggerLevelMessageFromAnotherNodeSetsTheLevelAndOwnMessagesAreIgnored() {
        EventPublisher events = host.component(EventPublisher.class);
        // The anonymized id of this node; a message whose sender is this id counts as the node's
        // own.
        String self = host.component(ClusterManager.class).getThisNodeInformation().getAnonymizedNodeIdentifier();
        // Payloads use the form LOGGER:name,LEVEL. The node's own message for own.logger must be
        // ignored, while node-b's message sets DEBUG on the plugin's package.
        events.publish(new ClusterEventWrapper(this, new SyncListener.IUMSyncClusterMessage(self, "ium-channel", "LOGGER:own.logger,DEBUG", self)));
        events.publish(new ClusterEventWrapper(this, new SyncListener.IUMSyncClusterMessage("node-b", "ium-channel",
                "LOGGER:de.landevex.apps.confluence.ium,DEBUG", "node-b")));
        Map<String, String> levels = new HashMap<>();
        // Maps each configured logger's class name to its level, so an ignored logger has no entry
        // at all.
        host.component(HostLoggingConfigService.class).getLoggerConfig().forEach(e -> levels.put(e.getClazz(), e.getLevel()));
        assertEquals("DEBUG", levels.get("de.landevex.apps.confluence.ium"));
        assertNull(levels.get("own.logger"));
    }
}
