/*
 * Runs against one host fixture shared by the class, started before all tests and dropped after
 * them. Before each test, the pair IUM-Enabled / ium-disabled is reset to three seats and a
 * 30-minute duration, the groups are refilled and NAV_USER is emptied. Tests then either call
 * services directly and check memberships in cwd_membership, or send HTTP requests as a named user
 * and compare status codes and JSON bodies. Job runs started over REST are awaited by polling.
 */
package de.landevex.apps.bitbucket.ium;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atlassian.bitbucket.log.LoggingService;
import com.atlassian.bitbucket.topic.TopicService;
import com.atlassian.bitbucket.topic.TopicSettings;
import com.atlassian.bitbucket.user.ApplicationUser;
import com.atlassian.bitbucket.user.UserAdminService;
import com.atlassian.bitbucket.user.UserService;
import com.atlassian.templaterenderer.TemplateRenderer;

import de.landevex.apps.bitbucket.ium.cache.PropertyCachedManager;
import de.landevex.apps.bitbucket.ium.config.DAO;
import de.landevex.apps.bitbucket.ium.impl.CurrentUser;
import de.landevex.apps.bitbucket.ium.job.JobClusterService;
import de.landevex.apps.bitbucket.ium.job.access.LandevexAccessMap;
import de.landevex.apps.bitbucket.ium.listener.IUMListener;
import de.landevex.apps.bitbucket.ium.model.NavUserDTO;
import de.landevex.apps.bitbucket.ium.repository.NavUserRepository;
import de.landevex.apps.bitbucket.ium.repository.PocketRepository;
import de.landevex.apps.bitbucket.ium.rest.RestRoute;
import de.landevex.apps.bitbucket.ium.saml.SAMLHelper;
import de.landevex.apps.bitbucket.ium.util.IUMGroup;
import de.landevex.apps.bitbucket.ium.util.IUMHelperService;

import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.jdbc.core.JdbcTemplate;

import standin.host.HostFixture;

/**
 * The part's jobs on the stand-in host. Jobs behind the side licence are run up to the gate over
 * HTTP, and from behind it by calling the services the gated code calls.
 */
class IumJobsTest {
    /**
     * Shared by all tests: set in start() and used by the static helpers.
     */
    static HostFixture host;
    static IUMHelperService helper;
    static JdbcTemplate db;

    @BeforeAll
    static void start() throws Exception {
        // The helper service and a JDBC handle on the host database are fetched once. Tests use db
        // to read and reset tables directly.
        host = IumHost.start("ium_jobs_test");
        helper = host.component(IUMHelperService.class);
        db = host.host().getDatabase().jdbc();
    }

    @AfterAll
    static void stop() throws Exception {
        IumHost.stop(host);
    }

    /** Pair IUM-Enabled / ium-disabled, 3 seats; alice and bob hold seats, carol and dave wait. */
    @BeforeEach
    void pairs() {
        // Settings written through DAO persist across tests, so the pair is rewritten before each
        // one. Settings changed by single tests, such as the inactivity duration or the SAML
        // mapping, are not reset here.
        DAO.updateIUMGroup("IUM-Enabled");
        DAO.updateIUMGroupDisabled("ium-disabled");
        DAO.updateQueueSize("3");
        DAO.updateDuration("30");
        // Memberships are replaced, not added to: gina, carol and dave start only in ium-disabled.
        members("IUM-Enabled", "alice", "bob");
        members("ium-disabled", "alice", "bob", "carol", "dave", "gina");
        // Clearing NAV_USER means every last-access row a test sees comes from that test itself.
        db.update("DELETE FROM \"AO_4CBC6E_NAV_USER\"");
    }

    static void members(String group, String... users) {
        // Deletes every membership of the group in cwd_membership by its lower-cased name, then
        // adds the given users through UserAdminService, so the group ends up holding exactly
        // them.
        db.update("DELETE FROM cwd_membership WHERE lower_parent_name = ?", group.toLowerCase());
        host.component(UserAdminService.class).addMembersToGroup(group, Set.of(users));
    }

    /**
     * Returns the member names sorted and comma-joined, for example "alice,bob", or "" for an
     * empty group. Assertions compare against this exact string.
     */
    static String members(String group) {
        return db.queryForList("SELECT child_name FROM cwd_membership WHERE lower_parent_name = ? ORDER BY child_name",
                String.class, group.toLowerCase()).stream().collect(Collectors.joining(","));
    }

    static ApplicationUser user(String name) {
        return host.component(UserService.class).getUserByName(name);
    }

    /**
     * Saves a NAV_USER row whose last access lies minutesAgo minutes back. Example: 120 puts it
     * 7,200,000 ms before now.
     */
    static void lastAccess(String user, long minutesAgo) {
        NavUserDTO dto = new NavUserDTO();
        dto.setUserName(user);
        dto.setRequestCount(1L);
        dto.setCreationTime(new Date());
        dto.setLastAccessTime(new Date(System.currentTimeMillis() - minutesAgo * 60_000));
        host.component(NavUserRepository.class).save(dto);
    }

    /**
     * Polls as admin up to 50 times, 200 ms apart (about 10 s), until the body contains expected.
     * It returns the last body, so a timeout shows up as a failed assertion on it.
     */
    static String waitFor(String path, String expected) throws Exception {
        String body = "";
        for (int i = 0; i < 50 && !body.contains(expected); i++) {
            Thread.sleep(200);
            body = host.get(path, "admin").body;
        }
        return body;
    }

    // --- seat rules (code behind the gate of the gatekeeper filter, SAML servlet and /apps/retry)

    @Test
    void freeSeatIsGiven() {
        // Only one of three seats is taken, so carol gets a free seat and joins the enabled group
        // without anyone leaving.
        members("IUM-Enabled", "alice");
        CurrentUser cu = helper.enableUserFromGroup(user("carol"), null, false);
        assertEquals("carol", cu.user.getName());
        assertEquals("alice,carol", members("IUM-Enabled"));
    }

    @Test
    void idleMemberIsEvictedWhenFull() {
        // All three seats are taken. bob was last seen 120 minutes ago and the others 1 and 2
        // minutes ago, so bob is the one moved to the disabled group and carol takes his seat.
        members("IUM-Enabled", "alice", "bob", "gina");
        lastAccess("alice", 1);
        lastAccess("bob", 120);
        lastAccess("gina", 2);
        CurrentUser cu = helper.enableUserFromGroup(user("carol"), null, false);
        assertEquals("carol", cu.user.getName());
        assertEquals("alice,carol,gina", members("IUM-Enabled"));
        assertTrue(members("ium-disabled").contains("bob"));
    }

    @Test
    void fullGroupWithoutIdleMemberQueues() throws Exception {
        // All members were seen within 3 minutes, so no seat frees up. carol gets no user back,
        // noOfUsers reports the three seats, retry answers warningMessage false, and membership is
        // unchanged.
        members("IUM-Enabled", "alice", "bob", "gina");
        lastAccess("alice", 1);
        lastAccess("bob", 2);
        lastAccess("gina", 3);
        CurrentUser cu = helper.enableUserFromGroup(user("carol"), null, false);
        assertNull(cu.user);
        assertEquals(3, cu.noOfUsers);
        assertEquals("{\"warningMessage\":\"false\"}", host.get("/rest/IUM/latest/apps/retry", "carol").body);
        assertEquals("alice,bob,gina", members("IUM-Enabled"));
    }

    @Test
    void temporarySeatForRestRouteIsTakenBackByAccessJob() throws Exception {
        // Setting a route also adds the default build-status route, which removeDefaultRoute
        // strips again, leaving only the configured one.
        RestRoute.getInstance().updateRestRoute("/rest/api/1.0/repos");
        assertTrue(List.of(RestRoute.getInstance().getAllRestRoutes()).contains("/rest/api/1.0/repos"));
        assertEquals("/rest/api/1.0/repos", RestRoute.removeDefaultRoute(String.join(",", RestRoute.getInstance().getAllRestRoutes())));
        members("IUM-Enabled", "alice", "bob", "gina");
        lastAccess("alice", 1);
        lastAccess("bob", 1);
        lastAccess("gina", 1);
        // With the last argument true, dave is seated even though all three seats belong to
        // members seen a minute ago.
        assertEquals("dave", helper.enableUserFromGroup(user("dave"), null, true).user.getName());
        // Registering dave in the access map marks his seat as temporary. Running the access job
        // is then expected to remove him from the group and empty the map.
        host.component(LandevexAccessMap.class).add("dave");
        assertTrue(members("IUM-Enabled").contains("dave"));
        host.get("/rest/IUM/latest/ajob/runnow", "admin");
        // The job runs in the background, so membership is polled up to 50 times, 100 ms apart.
        for (int i = 0; i < 50 && members("IUM-Enabled").contains("dave"); i++) {
            Thread.sleep(100);
        }
        assertEquals("alice,bob,gina", members("IUM-Enabled"));
        assertTrue(host.component(LandevexAccessMap.class).getKeys().isEmpty());
    }

    // --- ungated jobs through the host

    @Test
    void retryGivesSeatAndCheckReportsQuota() throws Exception {
        // carol, waiting in the disabled group, sees a quota of 3 with one free slot. retry seats
        // her, after which dave's check answers 0 for both values.
        assertEquals("{\"queueSizes\":3,\"freeSlots\":1}", host.get("/rest/IUM/latest/apps/check?username=carol", "carol").body);
        assertEquals("{\"warningMessage\":\"true\"}", host.get("/rest/IUM/latest/apps/retry", "carol").body);
        assertEquals("alice,bob,carol", members("IUM-Enabled"));
        assertEquals("{\"queueSizes\":0,\"freeSlots\":0}", host.get("/rest/IUM/latest/apps/check?username=dave", "dave").body);
    }

    @Test
    void logLevelIsSet() throws Exception {
        // level=1 sets the package logger to DEBUG and level=0 sets it back to INFO. Each answer
        // echoes the level that was set.
        assertEquals("DEBUG", host.get("/rest/IUM/latest/apps/log?level=1", "admin").body);
        assertEquals("DEBUG", host.component(LoggingService.class).getLevel("de.landevex.apps.bitbucket.ium"));
        assertEquals("INFO", host.get("/rest/IUM/latest/apps/log?level=0", "admin").body);
    }

    @Test
    void logLevelIsNotSetAnonymously() throws Exception {
        // An anonymous request gets 403 and the level is not switched to DEBUG.
        assertEquals(403, host.get("/rest/IUM/latest/apps/log?level=1", null).status);
        assertNotEquals("DEBUG", host.component(LoggingService.class).getLevel("de.landevex.apps.bitbucket.ium"));
    }

    @Test
    void accessLogRecordsLastAccess() throws Exception {
        // A single request by frank is expected to leave a NAV_USER row with a last access time
        // and a count of 1, found through PocketRepository.getOldestUsers.
        assertEquals(200, host.get("/plugins/menu", "frank").status);
        PocketRepository pocket = host.component(PocketRepository.class);
        NavUserDTO frank = pocket.getOldestUsers("stash-users", "administrators", 0, 10).stream()
                .filter(u -> "frank".equals(u.getName())).findFirst().orElseThrow();
        assertNotNull(frank.getLastAccessTime());
        assertEquals(1L, frank.getRequestCount());
    }

    @Test
    void pullRequestReviewersOfDisabledGroupGetAccessForTheRequestOnly() throws Exception {
        // Reviewers given in a create form and in a REST edit both succeed with 201. Afterwards
        // pullgroup is empty and no user-level permission rows remain. A create naming erin is
        // refused with 409.
        HostFixture.Response create = host.post("/projects/PRJ/repos/r/pull-requests?create", "admin", Map.of("reviewers", "dave|!|frank"));
        assertEquals(201, create.status, create.body);
        HostFixture.Response edit = host.send("PUT", "/rest/api/1.0/projects/PRJ/repos/r/pull-requests/1", "admin", "application/json",
                "{\"reviewers\":[{\"user\":{\"name\":\"carol\"}}]}");
        assertEquals(201, edit.status, edit.body);
        assertEquals("", members("pullgroup"));
        assertEquals(0, db.queryForObject("SELECT count(*) FROM host_bb_permission WHERE user_name IS NOT NULL", Integer.class));
        assertEquals(409, host.post("/projects/PRJ/repos/r/pull-requests?create", "admin", Map.of("reviewers", "erin")).status);
    }

    @Test
    void gatedFiltersLetEverythingPassUnlicensed() throws Exception {
        // Without a side licence the gated filters let requests through: the permission search and
        // the restore page answer 404, the SAML servlet answers "Error unlicensed", and logout
        // leaves alice in the enabled group.
        assertEquals(404, host.send("GET", "/rest/api/1.0/projects/PRJ/permissions/users/none?filter=a", "admin", "application/json", null).status);
        assertEquals(404, host.get("/secure/restore", "carol").status);
        assertEquals("Error unlicensed", host.post("/plugins/servlet/ium-saml", "carol", Map.of("SAMLResponse", "x")).body);
        host.get("/logout", "alice");
        assertEquals("alice,bob", members("IUM-Enabled"));
    }

    @Test
    void cleanJobTakesSeatsFromIdleMembersAndSavesResult() throws Exception {
        // With a 5-minute inactivity limit, bob (60 minutes idle) loses his seat and alice (1
        // minute) keeps hers. The result shows up in jobcheck, and in jobresults under the admin
        // who triggered the run.
        DAO.updateInactivityDuration("5");
        lastAccess("alice", 1);
        lastAccess("bob", 60);
        host.get("/rest/IUM/latest/job/runnow", "admin");
        String check = waitFor("/rest/IUM/latest/job/jobcheck", "CleanJob");
        assertTrue(check.contains("\"userRemoved\":1"), check);
        assertEquals("alice", members("IUM-Enabled"));
        assertTrue(members("ium-disabled").contains("bob"));
        assertTrue(host.get("/rest/IUM/latest/djob/jobresults", "admin").body.contains("\"process\":\"CleanJob\",\"userName\":\"admin\""));
    }

    @Test
    void scheduledCleanJobRunsOnItsOwn() throws Exception {
        lastAccess("alice", 1);
        lastAccess("bob", 60);
        // Counts CleanJob results stored without a user name. This is how the test tells the
        // scheduled run apart from runs triggered over REST, which carry the admin's name.
        String count = "SELECT count(*) FROM \"AO_4CBC6E_JOB_RESULT\" WHERE \"PROCESS\" = 'CleanJob' AND \"USER_NAME\" IS NULL";
        int before = db.queryForObject(count, Integer.class);
        assertEquals("success", host.get("/rest/IUM/latest/job/start", "admin").body);
        // stop runs in finally so the schedule is removed even when polling fails, keeping it out
        // of later tests. Polling allows about 10 s, 100 tries 100 ms apart.
        try {
            for (int i = 0; i < 100 && db.queryForObject(count, Integer.class) == before; i++) {
                Thread.sleep(100);
            }
        } finally {
            assertEquals("success", host.get("/rest/IUM/latest/job/stop", "admin").body);
        }
        // Exactly one scheduled run is expected in the window, and it must have taken bob's seat.
        assertEquals(before + 1, db.queryForObject(count, Integer.class));
        assertEquals("alice", members("IUM-Enabled"));
    }

    @Test
    void syncJobMakesTargetTheUnionOfSources() throws Exception {
        // The config POST stores the sync settings and echoes them as strings, which is why
        // repeat_interval reads "30" in both the answer and DAO.
        String config = host.send("POST", "/rest/IUM/latest/sjob/config?repeat_interval=30&starting_from=3&source_all_groups=sync-a;sync-b&target_all_group=sync-target",
                "admin", "application/json", "").body;
        assertTrue(config.contains("\"source_all_groups\":\"sync-a;sync-b\"") && config.contains("\"repeat_interval\":\"30\""), config);
        assertEquals("30", DAO.getSyncRepeatInterval());
        // erin is put into the target first. After the run the target holds carol and dave only,
        // so erin is gone.
        members("sync-target", "erin");
        host.get("/rest/IUM/latest/sjob/runnow", "admin");
        assertTrue(waitFor("/rest/IUM/latest/sjob/jobcheck", "SyncJob").contains("sync-target"));
        assertEquals("carol,dave", members("sync-target"));
    }

    @Test
    void jobEndpointsAreForAdminsOnly() throws Exception {
        // carol is not an admin: the config POST gets 403 and the stored interval stays unchanged,
        // and runnow of the access job gets 403 too.
        assertEquals(403, host.send("POST", "/rest/IUM/latest/sjob/config?repeat_interval=7&source_all_groups=sync-a&target_all_group=sync-b",
                "carol", "application/json", "").status);
        assertNotEquals("7", DAO.getSyncRepeatInterval());
        assertEquals(403, host.get("/rest/IUM/latest/ajob/runnow", "carol").status);
    }

    @Test
    void dailyJobRemovesUsersLicensedAnywayFromThePair() throws Exception {
        // After the daily run, gina has left the enabled group and is not in the disabled group
        // either, counted as one removed user. alice stays.
        members("IUM-Enabled", "alice", "gina");
        host.get("/rest/IUM/latest/djob/runnow", "admin");
        assertTrue(waitFor("/rest/IUM/latest/djob/jobcheck", "DailyJob").contains("\"userRemoved\":1"));
        assertEquals("alice", members("IUM-Enabled"));
        assertFalse(members("ium-disabled").contains("gina"));
        assertTrue(host.get("/rest/IUM/latest/djob/jobresults", "admin").body.contains("DailyJob"));
    }

    @Test
    void cacheListAndDebugQueriesAnswer() throws Exception {
        // The property cache lists the enabled group under IUMGroup, and the nav1 query for that
        // group names alice.
        assertTrue(host.get("/rest/IUM/latest/cache/property/list", "admin").body.contains("\"IUMGroup\":\"IUM-Enabled\""));
        assertTrue(host.get("/rest/IUM/latest/test/nav1?group=IUM-Enabled", "admin").body.contains("alice"));
    }

    @Test
    void debugQueriesAreForAdminsOnly() throws Exception {
        // A non-admin gets 403 from the debug query.
        assertEquals(403, host.get("/rest/IUM/latest/test/nav1?group=IUM-Enabled", "carol").status);
    }

    // --- code behind the gate of the admin and user-management pages, SAML and logout

    @Test
    void removeActionMovesEnabledMembersToDisabledGroup() {
        // Both enabled members move, reported as "Moved 2 Users", leaving the enabled group empty.
        // carol, already in the disabled group, appears there once.
        members("ium-disabled", "carol");
        assertTrue(helper.disabelAllUsersFromTheEnabledGroups("IUM-Enabled").contains("Moved 2 Users"));
        assertEquals("", members("IUM-Enabled"));
        assertEquals("alice,bob,carol", members("ium-disabled"));
    }

    @Test
    void userManagementListsOldestAndMovesOrCopies() {
        // alice was seen 10 minutes ago and bob 5. The expected listing has carol and dave first,
        // in either order, and alice third within the limit of 3.
        lastAccess("alice", 10);
        lastAccess("bob", 5);
        List<NavUserDTO> oldest = host.component(PocketRepository.class).getOldestUsers("ium-disabled", "stash-users", 0, 3);
        List<String> names = oldest.stream().map(NavUserDTO::getName).collect(Collectors.toList());
        assertEquals(Set.of("carol", "dave"), Set.copyOf(names.subList(0, 2)));
        assertEquals("alice", names.get(2));
        // false copies carol into sync-b while keeping her in ium-disabled. true moves dave into
        // sync-a and out of ium-disabled.
        assertTrue(helper.moveUsersInListFromGroupToGroup(new String[] {"carol"}, "ium-disabled", "sync-b", false).contains("Copied 1"));
        assertTrue(helper.moveUsersInListFromGroupToGroup(new String[] {"dave"}, "ium-disabled", "sync-a", true).contains("Moved 1"));
        assertTrue(members("ium-disabled").contains("carol") && !members("ium-disabled").contains("dave"));
        assertTrue(members("sync-b").contains("carol") && members("sync-a").contains("dave"));
        // Leaves sync-a holding carol and sync-b holding dave for later tests, since pairs()
        // resets only the pair's groups.
        members("sync-a", "carol");
        members("sync-b", "dave");
    }

    @Test
    void samlResponseNamesTheUser() {
        // The mapping names the element whose text is the user. The IdP form is read from
        // saml2:Attribute, and the Azure form from NameID under Subject.
        DAO.updateSamlMapping("saml2:Attribute");
        String idp = Base64.getEncoder().encodeToString(("<saml2p:Response xmlns:saml2p=\"p\" xmlns:saml2=\"a\"><saml2:Assertion>"
                + "<saml2:Attribute>carol</saml2:Attribute></saml2:Assertion></saml2p:Response>").getBytes(StandardCharsets.UTF_8));
        assertEquals("carol", SAMLHelper.getSAMLUserFromSAMLResponse(idp));
        String azure = Base64.getEncoder().encodeToString(("<samlp:Response xmlns:samlp=\"p\"><Assertion><Subject>"
                + "<NameID>dave</NameID></Subject></Assertion></samlp:Response>").getBytes(StandardCharsets.UTF_8));
        assertEquals("dave", SAMLHelper.getSAMLUserFromSAMLAzureResponse(azure));
    }

    @Test
    void samlResponseWithLineBreaksNamesTheUser() {
        DAO.updateSamlMapping("saml2:Attribute");
        // The MIME encoder breaks lines with CRLF every 76 characters, and the assertion confirms
        // the encoded text has one, so the response must be read across line breaks.
        String idp = Base64.getMimeEncoder().encodeToString(("<saml2p:Response xmlns:saml2p=\"p\" xmlns:saml2=\"a\"><saml2:Assertion>"
                + "<saml2:Attribute>carol</saml2:Attribute></saml2:Assertion></saml2p:Response>").getBytes(StandardCharsets.UTF_8));
        assertTrue(idp.contains("\r\n"));
        assertEquals("carol", SAMLHelper.getSAMLUserFromSAMLResponse(idp));
    }

    @Test
    void logoutMovesUserBackToDisabledGroup() {
        // Moving alice to the disabled group leaves bob alone in the enabled group.
        helper.moveUserToDisabled(user("alice"));
        assertEquals("bob", members("IUM-Enabled"));
        assertTrue(members("ium-disabled").contains("alice"));
    }

    @Test
    void topicMessagesStartAndStopTheCleanJob() {
        JobClusterService cluster = host.component(JobClusterService.class);
        // "workingJob;true" on the listener's topic starts the cluster job and stores "on", and
        // "workingJob;false" stops it and stores "off". The checks follow each publish directly,
        // with no waiting.
        var topic = host.component(TopicService.class).getTopic(IUMListener.TOPIC_NAME, TopicSettings.builder(String.class).build());
        topic.publish("workingJob;true");
        assertTrue(cluster.isWorking());
        assertEquals("on", DAO.getWorkingJob());
        topic.publish("workingJob;false");
        assertFalse(cluster.isWorking());
        assertEquals("off", DAO.getWorkingJob());
    }

    @Test
    void propertyCacheChangeOfSideLicenceIsStoredAndReverified() {
        // A side-licence change arriving through the property cache is stored under
        // IUM4Bitbucket.sideLicense, and this value yields no verified licence. The setting is
        // cleared afterwards for later tests.
        host.component(PropertyCachedManager.class).setKeyValue("sideLicense", "from-another-node");
        assertEquals("from-another-node", DAO.getSettings().get("IUM4Bitbucket.sideLicense"));
        assertNull(de.landevex.apps.bitbucket.ium.conditions.ConditionEvaluatorIUMImpl.getSideLicense());
        DAO.updateSideLicense("");
    }

    @Test
    void adminTemplatesRenderTheirSettings() throws Exception {
        TemplateRenderer renderer = host.component(TemplateRenderer.class);
        StringWriter out = new StringWriter();
        // Each template is rendered directly with a hand-built model. The checks look for values
        // echoed into inputs, the checked state from workingJob true, and the restore form action
        // built from baseurl.
        renderer.render("templates/admin_job_IUM.vm", Map.of("repeatInterval", "60", "inactivityDuration", "5", "startingFrom", "2",
                "serverTime", "now", "workingJob", true, "jobResults", host.component(JobClusterService.class).findLatest(0, 10)), out);
        assertTrue(out.toString().contains("name=\"repeatInterval\" value=\"60\"") && out.toString().contains("checked"));
        out = new StringWriter();
        renderer.render("templates/SAML_IUM.vm", Map.of("samlIdp", "https://idp", "samlMapping", "saml2:nameId", "samlAzure", false), out);
        assertTrue(out.toString().contains("value=\"https://idp\""));
        out = new StringWriter();
        renderer.render("templates/queue_IUM.vm", Map.of("username", "carol", "queueSize", 3, "origin", "/projects/PRJ",
                "baseurl", host.baseUrl(), "duration", "30", "queueMessage", "Please wait"), out);
        assertTrue(out.toString().contains("action=\"" + host.baseUrl() + "/secure/restore\"") && out.toString().contains("Please wait"));
    }

    @Test
    void groupAndUserPagesRenderTheirLists() throws Exception {
        TemplateRenderer renderer = host.component(TemplateRenderer.class);
        StringWriter out = new StringWriter();
        // A pair of IUM-Enabled and ium-disabled with 3 seats must show the disabled group
        // preselected and the seat value 3.
        renderer.render("templates/admin_group_IUM.vm", Map.of("groupPairs", List.of(new IUMGroup("IUM-Enabled", "ium-disabled", 3)),
                "allGroups", helper.getAllGroups(), "bitbucketGroups", helper.getBitbucketGroups(), "nonBitbucketGroups", List.of(),
                "licenseConsuming", 2, "licenseConsumingUsers", helper.getLicenseUsedByIUM(), "licenseConsumingPowerUsers", 5,
                "serviceSeats", 10, "duration", "30"), out);
        assertTrue(out.toString().contains("<option value=\"ium-disabled\" selected>") && out.toString().contains("value=\"3\""), out.toString());
        out = new StringWriter();
        renderer.render("templates/user_IUM.vm", Map.of("fromgroup", "ium-disabled", "togroup", "sync-a", "noof", 2,
                "users", host.component(PocketRepository.class).getOldestUsers("ium-disabled", "", 0, 2)), out);
        // Two listed users give three parts when the output is split on the selUser input name,
        // which means exactly two such inputs.
        assertEquals(3, out.toString().split("name=\"selUser\"").length, out.toString());
    }

    @Test
    void seatCheckScriptLoadsForUsersOfDisabledGroupsOnly() throws Exception {
        // dave, a member of a disabled group, gets the seat-check script on the page. frank does
        // not.
        assertTrue(host.get("/plugins/menu", "dave").body.contains("IUM-Check-resources/ium-check.js"));
        assertFalse(host.get("/plugins/menu", "frank").body.contains("IUM-Check-resources/ium-check.js"));
    }
}
