/*
 * Integration tests that start one host fixture on a schema of its own, seed it, and drive the app
 * over HTTP as real users through its admin servlets, REST endpoints and job controllers. Each
 * test then checks the result in DAO settings, membership rows, plugin tables or scheduler state.
 * Every test starts from the pairing that pair() restores: confluence-users with queue size 5 and
 * ium-disabled as its waiting group, with fixed last-access times. The host, the JdbcTemplate and
 * the cookie-keeping client are static and shared, so any state a test leaves behind that pair()
 * does not reset carries into later tests.
 */
package de.landevex.apps.confluence.ium.jobs;

import com.atlassian.confluence.user.ConfluenceUserImpl;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.scheduler.SchedulerService;
import com.atlassian.scheduler.config.JobRunnerKey;
import com.atlassian.user.GroupManager;
import com.atlassian.user.security.password.Credential;

import de.landevex.apps.confluence.ium.analytical.CounterActionEvent;
import de.landevex.apps.confluence.ium.analytical.CounterActionEventType;
import de.landevex.apps.confluence.ium.analytical.LicenseAnalyticalService;
import de.landevex.apps.confluence.ium.config.DAO;
import de.landevex.apps.confluence.ium.job.IUMClusterJob;
import de.landevex.apps.confluence.ium.job.IUMDailyEventJob;
import de.landevex.apps.confluence.ium.job.IUMSyncJob;
import de.landevex.apps.confluence.ium.job.IUMWatcherJob;
import de.landevex.apps.confluence.ium.job.JobClusterService;
import de.landevex.apps.confluence.ium.job.MonitorJobRunner;
import de.landevex.apps.confluence.ium.job.access.LandevexAccessMap;
import de.landevex.apps.confluence.ium.util.IUMHelperCacheService;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.jdbc.core.JdbcTemplate;

import standin.host.HostFixture;

import java.net.CookieManager;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The admin pages, user management, logo, REST and scheduled jobs of 002 on the stand-in host, with the seat rules and
 * free-version limits they rest on. Pair: confluence-users (seats, queue 5) / ium-disabled (waiting); seats e1..e3,
 * waiting w1, w2; host licence 8 users.
 */
class IumJobsTest {
    /**
     * Built once in start() and closed in stop(). All tests share one running instance, so pair()
     * must restore anything a test may have changed.
     */
    static HostFixture host;
    /**
     * Reads membership and plugin tables directly and writes last-access rows that the app then
     * reads.
     */
    static JdbcTemplate db;
    /**
     * The CookieManager lets the POST in form() reuse the session whose XSRF token it just read.
     * Redirects are not followed, so a 302 keeps its own status and fails the 200 check in form()
     * or runNow().
     */
    static final HttpClient browser = HttpClient.newBuilder().cookieHandler(new CookieManager())
            .followRedirects(HttpClient.Redirect.NEVER).build();

    @BeforeAll
    static void start() throws Exception {
        // The process id in the schema name keeps test JVMs running at the same time apart. The AO
        // prefix matches the table names that the raw SQL in this class uses, such as
        // AO_DD5258_NAV_USER.
        host = HostFixture.schema("ium_jobs_test_" + ProcessHandle.current().pid()).seed("classpath:ium-jobs-seed.json")
                .setting("ao.prefix", "AO_DD5258").setting("scan", "de.landevex.apps.confluence.ium").start();
        db = host.host().getDatabase().jdbc();
    }

    @AfterAll
    static void stop() throws Exception {
        // Dropped while the host is still open, because the drop needs its live database
        // connection.
        db.execute("DROP SCHEMA IF EXISTS " + host.host().getDatabase().getSchema() + " CASCADE");
        host.close();
    }

    @BeforeEach
    void pair() {
        // Settings go in before memberships. Queue size and reserved licence are stored as
        // strings, and the group lists are comma-separated, with one position per pair.
        DAO.updateIUMGroup("confluence-users");
        DAO.updateIUMGroupDisabled("ium-disabled");
        DAO.updateQueueSize("5");
        DAO.updateReservedLicense("3");
        set("confluence-users", "admin", "e1", "e2", "e3");
        set("ium-disabled", "e1", "e2", "e3", "w1", "w2");
        // Clears every last-access row so that only the four below exist. w1 and w2 have none
        // until a test adds one.
        db.update("delete from \"AO_DD5258_NAV_USER\"");
        lastAccess("admin", 0);
        // Minutes idle: admin 0, e1 10, e2 2·24·60 = 2880, e3 30·24·60 = 43200. Tests with a
        // 60-minute inactivity time therefore treat only e2 and e3 as idle.
        lastAccess("e1", 10);
        lastAccess("e2", 2 * 24 * 60);
        lastAccess("e3", 30 * 24 * 60);
        // Cleared after the direct table writes above, so the app works from the state set here
        // and not from values cached in an earlier test.
        host.component(IUMHelperCacheService.class).removeAllCache();
    }

    // --- admin pages ---

    @Test
    void settingsPagesStoreTheirSettingsAndSwitchTheirJobs() throws Exception {
        // The page field picks the settings section. Only this first post is checked for the
        // success marker; later posts rely on form() asserting HTTP 200.
        assertTrue(admin("page", "job", "autoConnect", "on", "removalInactivityDuration", "45",
                "removalCronExpression", "0 0 2 * * ?", "workingJob", "on").contains("id=\"successMessage\""));
        assertEquals("45", DAO.getRemovalInactivityDuration());
        assertTrue(scheduled(IUMClusterJob.class));
        admin("page", "sync", "syncAllSrcGroup-groups", "developers,synced", "syncAllTargetGroup-groups", "ium-disabled",
                "syncCronExpression", "0 0 4 * * ?", "workingSyncJob", "on");
        // The comma-separated source groups come back joined with semicolons.
        assertEquals("developers;synced", DAO.getSyncAllSrcGoups());
        assertTrue(scheduled(IUMSyncJob.class));
        admin("page", "watcher", "watcherInactivityDuration", "30", "watcherGroupLevel", "90", "watcherRemovalCount", "2",
                "autoConnect", "on", "watcherJob", "on");
        assertEquals("90", DAO.getWatcherGroupLevel());
        assertTrue(scheduled(IUMWatcherJob.class));
        admin("page", "adv", "urlRest", "/rest/api", "syncLicenseInterval", "30", "activeReader", "on",
                "dailyCronExpression", "0 0 3 * * ?", "workingDailyJob", "on");
        assertTrue(scheduled(IUMDailyEventJob.class));
        // Posting the design page with every field empty still leaves a queue message that is not
        // empty.
        admin("page", "design", "urlLogo", "", "heightLogo", "", "queueMessage", "", "tempDisconnect", "");
        assertFalse(DAO.getQueueMessage().isEmpty());
        admin("page", "saml", "samlIdp", "https://idp.example/sso", "samlRegex", "");
        // The SAML page was posted with an empty regex, and the stored mapping is expected to be
        // saml2:nameId.
        assertEquals("saml2:nameId", DAO.getSamlMapping());
        assertEquals("{\"show\":true}", host.get("/rest/IUM/latest/saml-security-notice/status", "admin").body);
        admin("page", "kbr", "kbrComputerAccount", "HTTP/wiki", "kbrComputerPassword", "pw", "kbrRealm", "EXAMPLE.ORG", "kbrKDC", "kdc");
        // The Kerberos page writes the stored password back into its form field.
        assertTrue(host.get("/plugins/servlet/ium-admin?page=kbr", "admin").body.contains("value=\"pw\""));

        // Each switch-off post repeats the section's other fields, and the checks below need every
        // job to be unscheduled afterwards.
        admin("page", "job", "autoConnect", "on", "removalInactivityDuration", "45", "removalCronExpression", "0 0 2 * * ?", "workingJob", "off");
        admin("page", "watcher", "watcherInactivityDuration", "30", "watcherGroupLevel", "90", "watcherRemovalCount", "2", "watcherJob", "off");
        admin("page", "sync", "syncAllSrcGroup-groups", "developers", "syncAllTargetGroup-groups", "synced", "workingSyncJob", "off");
        assertFalse(scheduled(IUMClusterJob.class));
        assertFalse(scheduled(IUMWatcherJob.class));
        assertFalse(scheduled(IUMSyncJob.class));
    }

    @Test
    void removeActionMovesTheEnabledGroupsMembersToItsDisabledGroup() throws Exception {
        // Two pairs by position: confluence-users↔ium-disabled with queue 3, and developers↔synced
        // with queue 2.
        DAO.updateIUMGroup("confluence-users,developers");
        DAO.updateIUMGroupDisabled("ium-disabled,synced");
        DAO.updateQueueSize("3,2");
        set("developers", "dev1", "dev2");
        set("synced");
        // Removing developers is expected to empty it and put dev1 and dev2 into synced, the
        // disabled group in the same list position.
        admin("page", "group", "action", "remove", "groupName", "developers");
        assertEquals(List.of(), members("developers"));
        assertEquals(List.of("dev1", "dev2"), members("synced"));
    }

    @Test
    void sideLicencePageStoresClearsAndTrimsTheFreeVersion() throws Exception {
        set("ium-disabled", "e1", "e2", "e3", "w1", "w2", "dev1", "dev2");
        set("confluence-users", "admin", "e1", "dev1");
        // Alert rows are cleared so that the alert text checked below can only come from this run.
        db.update("delete from \"AO_DD5258_IUM_ALERT\"");
        DAO.updateQueueSize("8");
        // The side-licence value is passed through unchanged and compared as the same string
        // below.
        String page = admin("page", "sl", "sideLicense", "bm90IGEgbGljZW5jZQ");
        assertTrue(page.contains("id=\"successMessage\""), page);
        assertEquals("bm90IGEgbGljZW5jZQ", DAO.getSideLicense());
        assertTrue(host.get("/rest/IUM/latest/sidelicense", "admin").body.contains("\"licenseStatus\":\"LICENSE_TRIAL_VALID\""));
        // free version: at most 5 waiting users and 5 queue seats; the trimmed users leave the paired enabled group too
        assertEquals(5, members("ium-disabled").size());
        assertFalse(members("confluence-users").contains("dev1"));
        assertEquals("5", DAO.getQueueSize());
        String alerts = host.get("/rest/IUM/latest/ium-alert/alerts", "admin").body;
        assertTrue(alerts.contains("2 users were removed from group ium-disabled"), alerts);
        // A user who is not an admin gets an empty object and does not see the admin's alerts.
        assertEquals("{}", host.get("/rest/IUM/latest/ium-alert/alerts", "w1").body);
        host.send("POST", "/rest/IUM/latest/ium-alert/dismiss", "admin", "application/json", "{}");
        assertEquals("{}", host.get("/rest/IUM/latest/ium-alert/alerts", "admin").body);
        // Posting an empty value clears the side licence, so later tests do not start in the
        // licensed state.
        admin("page", "sl", "sideLicense", "");
        assertEquals("", DAO.getSideLicense());
    }

    // --- user management and logo ---

    @Test
    void userManagementListsTheLeastRecentlyActiveMovesCopiesAndExports() throws Exception {
        // With noof 2, only the two members idle longest appear, e3 (43200 min) before e2 (2880
        // min). That leaves admin and e1 out.
        String list = users("action", "list", "fromgroup", "confluence-users", "filtergroup", "confluence-administrators", "noof", "2");
        assertTrue(list.indexOf(">e3<") > 0 && list.indexOf(">e3<") < list.indexOf(">e2<"), list);
        assertFalse(list.contains(">admin<") || list.contains(">e1<"), list);
        set("developers", "dev1", "dev2");
        // Copy keeps e3 in confluence-users; move takes e2 out of it. members() returns sorted
        // names, which is why e3 comes last in developers.
        users("action", "copy", "fromgroup", "confluence-users", "togroup", "developers", "selUser", "e3");
        users("action", "move", "fromgroup", "confluence-users", "togroup", "synced", "selUser", "e2");
        assertEquals(List.of("dev1", "dev2", "e3"), members("developers"));
        assertFalse(members("confluence-users").contains("e2"));
        assertTrue(members("synced").contains("e2"));
        // Export is a plain GET that uses the Basic auth built into host.get, not form(). The CSV
        // orders users by last access, so e3 (30 days) comes before e1 (10 minutes).
        HostFixture.Response csv = host.get("/plugins/servlet/ium-users?action=export&fromgroup=ium-disabled&noof=10", "admin");
        assertEquals("attachment;filename=\"userExport.csv\"", csv.header("Content-Disposition"));
        assertTrue(csv.body.startsWith("UserName,Date\n"), csv.body);
        assertTrue(csv.body.indexOf("e3,") < csv.body.indexOf("e1,"), csv.body);
    }

    @Test
    void userListLeavesOutFilterGroupMembersWhoseNamesHaveCapitals() throws Exception {
        // Creates a user whose name has capitals. The password differs from the name, so send()
        // could not log in as this user.
        host.component(UserAccessor.class).createUser(new ConfluenceUserImpl("Mia", "Mia Mixed", "mia@example.com"), Credential.unencrypted("mia"));
        set("confluence-users", "admin", "e3", "Mia");
        set("synced", "Mia");
        // Mia is in both the source group and the filter group synced; e3 is only in the source
        // group.
        String list = users("action", "list", "fromgroup", "confluence-users", "filtergroup", "synced", "noof", "5");
        set("synced", "w2");
        assertTrue(list.contains(">e3<"), list);
        assertFalse(list.contains(">Mia<"), list);
    }

    @Test
    void movingUsersToAMistypedGroupLeavesThemInTheirGroup() throws Exception {
        // The target group does not exist, and the move must not take e1 out of the source group.
        users("action", "move", "fromgroup", "confluence-users", "togroup", "synced-typo", "selUser", "e1");
        assertTrue(members("confluence-users").contains("e1"));
    }

    @Test
    void logoIsUploadedAndServedBackWithoutLeavingTheUploadFolder() throws Exception {
        // The multipart body is built by hand. The nanoTime boundary cannot occur in the payload,
        // and the CRLF line ends follow the multipart format.
        String boundary = "----ium" + System.nanoTime();
        String body = "--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"logo.png\"\r\n"
                + "Content-Type: image/png\r\n\r\nPNGDATA\r\n--" + boundary + "--\r\n";
        HttpResponse<String> up = send("admin", HttpRequest.newBuilder(uri("/plugins/servlet/ium-image"))
                .header("Content-Type", "multipart/form-data; boundary=" + boundary)
                .header("Referer", host.baseUrl() + "/plugins/servlet/ium-admin?page=design")
                .POST(HttpRequest.BodyPublishers.ofString(body)));
        assertEquals(200, up.statusCode(), up.body());
        assertEquals("logo.png", DAO.getUrlLogo());
        // Fetched without an Authorization header, the stored logo must still be served with its
        // exact bytes.
        HttpResponse<String> down = browser.send(HttpRequest.newBuilder(uri("/plugins/servlet/ium-image?fileName=logo.png")).build(),
                HttpResponse.BodyHandlers.ofString());
        assertEquals("PNGDATA", down.body());
        // A file name that percent-encodes ../ segments must be refused with 403, not resolved
        // outside the upload folder.
        assertEquals(403, host.get("/plugins/servlet/ium-image?fileName=..%2F..%2Fetc%2Fpasswd", "admin").status);
    }

    // --- seat rules (queue page REST) ---

    @Test
    void waitingUsersGetAFreeSeatThenTheLongestIdleSeatElseStayQueued() throws Exception {
        // Inactivity time of 60 minutes. Seats: admin, e1 and e2 fill 3 of 5, so freeSlots = 5 − 3
        // = 2.
        DAO.updateInactivityDuration("60");
        set("confluence-users", "admin", "e1", "e2");
        assertEquals("{\"queueSizes\":5,\"freeSlots\":2,\"removal\":false}", host.get("/rest/IUM/latest/disable/check?username=w1", "w1").body);
        assertEquals("{\"warningMessage\":\"true\"}", host.get("/rest/IUM/latest/disable/retry", "w1").body);
        // w1 now holds a seat. Marking it active keeps it from being counted as idle in the steps
        // below.
        lastAccess("w1", 0);
        assertEquals("{\"warningMessage\":\"true\"}", host.get("/rest/IUM/latest/disable/retry", "w2").body);
        // After w2 the group is admin, e1, e2, w1, w2, which fills all five seats.
        lastAccess("w2", 0);
        // full: the longest idle seat holder (e2, two days) gives way
        assertTrue(host.get("/rest/IUM/latest/disable/check?username=e3", "e3").body.contains("\"freeSlots\":0"));
        // e3 takes e2's seat. e3's own 30-day idle time does not count, because it is not a member
        // at this point.
        assertEquals("{\"warningMessage\":\"true\"}", host.get("/rest/IUM/latest/disable/retry", "e3").body);
        assertEquals(List.of("admin", "e1", "e3", "w1", "w2"), members("confluence-users"));
        // full and nobody idle for the inactivity time: e2 stays queued
        lastAccess("e3", 0);
        assertEquals("{\"warningMessage\":\"false\"}", host.get("/rest/IUM/latest/disable/retry", "e2").body);
        assertEquals("{\"userName\":\"e2\",\"enabled\":false,\"disabled\":true}", host.get("/rest/IUM/latest/disable/active", "e2").body);
    }

    @Test
    void freeVersionRefusesCopiesAboveFiveWaitingUsers() throws Exception {
        // ium-disabled already has five members from pair(), so adding dev1 would make six and the
        // copy is refused.
        String page = users("action", "copy", "fromgroup", "developers", "togroup", "ium-disabled", "selUser", "dev1");
        assertTrue(page.contains("exceed the free version"), page);
        assertFalse(members("ium-disabled").contains("dev1"));
    }

    // --- REST ---

    @Test
    void settingsExportPickersAndCachesAnswer() throws Exception {
        assertTrue(host.get("/rest/IUM/latest/export", "admin").body.contains("\"IUMGroupDIS\": \"ium-disabled\""));
        assertTrue(host.get("/rest/IUM/latest/search/user?query=wa", "admin").body.contains("\"username\":\"w1\""));
        assertTrue(host.get("/rest/IUM/latest/search/user-or-group?query=conf", "admin").body.contains("\"name\":\"confluence-users\""));
        // The whole answer is compared, so developers must be the only group matching dev.
        assertEquals("{\"results\":[{\"id\":\"developers\",\"text\":\"developers\"}]}",
                host.get("/rest/IUM/latest/gsearch/groups?searchTerm=dev", "admin").body);
        assertFalse(host.get("/rest/IUM/latest/gsearch/lockgroups", "admin").body.contains("confluence-users"));
        assertTrue(host.get("/rest/IUM/latest/cache/property/list", "admin").body.contains("\"IUMGroupDIS\":\"ium-disabled\""));
        // Puts e3 into the removal cache directly, so that both listing endpoints below show it.
        host.component(IUMHelperCacheService.class).addUserToRemovalCache("e3");
        assertTrue(host.get("/rest/IUM/latest/cache/user/list", "admin").body.contains("\"e3\":"));
        assertTrue(host.get("/rest/IUM/latest/test2/removal", "admin").body.contains("\"e3\":"));
        // A user who is not an admin gets 403, and dev2 must still exist afterwards.
        assertEquals(403, host.get("/rest/IUM/latest/test2/delete2?username=dev&start=2&count=1", "w1").status);
        assertTrue(host.component(UserAccessor.class).exists("dev2"));
    }

    @Test
    void jobControllersWriteTheirOwnSettingsAndRunNowOnlyForScriptCalls() throws Exception {
        // A known daily cron, so the check below shows that the wjob and ajob posts left it alone.
        DAO.updateDailyCronExpression("0 0 3 * * ?");
        // sjob receives its cron under the parameter name removalCronExpression, and the sync cron
        // is the setting that changes.
        host.send("POST", "/rest/IUM/latest/sjob/config?repeat_interval=6&starting_from=4&removalCronExpression=0%200%205%20*%20*%20%3F",
                "admin", "application/json", "");
        assertEquals("0 0 5 * * ?", DAO.getSyncCronExpression());
        host.send("POST", "/rest/IUM/latest/wjob/config?dailyCronExpression=x", "admin", "application/json", "");
        host.send("POST", "/rest/IUM/latest/ajob/config?removalCronExpression=x", "admin", "application/json", "");
        assertEquals("0 0 3 * * ?", DAO.getDailyCronExpression());
        assertEquals("0 0 5 * * ?", DAO.getSyncCronExpression());
        // dejob receives syncCronExpression, and the daily cron is the setting that changes.
        host.send("POST", "/rest/IUM/latest/dejob/config?syncCronExpression=0%200%206%20*%20*%20%3F", "admin", "application/json", "");
        assertEquals("0 0 6 * * ?", DAO.getDailyCronExpression());
        assertTrue(host.send("POST", "/rest/IUM/latest/ljob/config?repeat_interval=45", "admin", "application/json", "").body
                .contains("\"syncLicenseInterval\":\"45\""));
        // A GET without the X-Requested-With header gets 403. runNow() sends that header and gets
        // 200.
        assertEquals(403, host.get("/rest/IUM/latest/job/runnow", "admin").status);
        assertTrue(host.get("/rest/IUM/latest/mjob/start", "admin").status < 300);
        // working shows true after start and false after stop.
        assertTrue(host.get("/rest/IUM/latest/mjob/config", "admin").body.contains("\"working\":\"true\""));
        host.get("/rest/IUM/latest/mjob/stop", "admin");
        assertTrue(host.get("/rest/IUM/latest/mjob/config", "admin").body.contains("\"working\":\"false\""));
    }

    // --- scheduled jobs, each run through its controller's runnow ---

    @Test
    void cleanJobTakesTheSeatsOfIdleMembers() throws Exception {
        // With 60 minutes, e2 (2880) and e3 (43200) are idle and lose their seats; admin (0) and
        // e1 (10) keep theirs. That makes 2 removed.
        DAO.updateRemovalInactivityDuration("60");
        runNow("job", "CleanJob");
        assertEquals(List.of("admin", "e1"), members("confluence-users"));
        // Sorting by ID descending with limit 1 reads the newest CleanJob result, not one left by
        // an earlier test.
        assertEquals(2L, db.queryForObject("select \"USER_REMOVED\" from \"AO_DD5258_JOB_RESULT\" where \"PROCESS\" = 'CleanJob'"
                + " order by \"ID\" desc limit 1", Long.class));
        assertTrue(host.get("/rest/IUM/latest/job/jobcheck", "admin").body.contains("\"userRemoved\":2"));
    }

    @Test
    void restartSchedulesTheCleanJobAtTheNextStepFromItsStartingHour() throws Exception {
        DAO.updateRepeatInterval("24");
        DAO.updateStartingFrom("0");
        // With the cron empty, the schedule comes from repeat interval 24 and starting hour 0.
        DAO.updateRemovalCronExpression("");
        host.component(JobClusterService.class).restart();
        Date next = host.component(MonitorJobRunner.class).getNextRunDate(IUMClusterJob.class);
        // Stopped straight after reading the date, so the job does not stay scheduled for other
        // tests.
        host.component(JobClusterService.class).stop();
        // Local midnight tomorrow, the next 24-hour step from hour 0. The run date must fall
        // within 10 seconds after it.
        long midnight = java.time.LocalDate.now().plusDays(1).atStartOfDay(java.time.ZoneId.systemDefault()).toInstant().toEpochMilli();
        assertTrue(next.getTime() >= midnight && next.getTime() < midnight + 10_000, next.toString());
    }

    @Test
    void dailyJobTakesMembersWithAccessThroughOtherGroupsOutOfThePair() throws Exception {
        // After the run only admin has left confluence-users; e1, e2 and e3 remain.
        runNow("djob", "DailyJob");
        assertEquals(List.of("e1", "e2", "e3"), members("confluence-users"));
    }

    @Test
    void dailyEventJobMailsChangeDigestsToWaitingUsers() throws Exception {
        // Creates a space and a page on the host, so the daily event job has a change to report.
        host.send("POST", "/host/confluence/space", "admin", "application/x-www-form-urlencoded", "key=DS&name=Docs");
        host.send("POST", "/host/confluence/page", "admin", "application/x-www-form-urlencoded", "space=DS&title=Release+notes&body=x");
        runNow("dejob", "DailyEventJob");
        String outbox = host.get("/host/outbox", "admin").body;
        // Inside the Java literal, \\n stands for the JSON escape of a line break in the mail
        // body.
        assertTrue(outbox.contains("\"recipient\":\"w2\",\"subject\":\"Daily update\",\"body\":\"Docs:\\n  Release notes\\n\""), outbox);
        assertFalse(outbox.contains("\"recipient\":\"admin\",\"subject\":\"Daily update\""), outbox);
    }

    @Test
    void watcherShedsTheLongestIdleMembersOfAnOverFullGroup() throws Exception {
        // Four of five seats are taken, which is 80%, above the 70% level. One member is shed: e3,
        // the one idle longest at 43200 minutes.
        DAO.updateWatcherGroupLevel("70");
        DAO.updateWatcherRemovalCount("1");
        DAO.updateWatcherInactivityDuration("60");
        runNow("wjob", "LevelJob");
        assertEquals(List.of("admin", "e1", "e2"), members("confluence-users"));
    }

    @Test
    void licenceJobCapsTheFreeVersionsQueuesAndLeavesANotice() throws Exception {
        // Clears the notices so that waitFor() below can only find one written by this run.
        db.update("delete from \"AO_DD5258_JOB_MESSAGE\"");
        // Two pairs with queues 4 + 3 = 7. The run leaves 2,3, which is 5 seats, and its notice
        // reports the reduction of 2.
        DAO.updateQueueSize("4,3");
        DAO.updateIUMGroup("confluence-users,developers");
        DAO.updateIUMGroupDisabled("ium-disabled,synced");
        // Called through host.get, not runNow(). This job is tracked by its JOB_MESSAGE row, not
        // by a JOB_RESULT row.
        host.get("/rest/IUM/latest/ljob/runnow", "admin");
        waitFor(() -> db.queryForObject("select count(*) from \"AO_DD5258_JOB_MESSAGE\"", Integer.class) > 0);
        assertEquals("2,3", DAO.getQueueSize());
        assertTrue(host.get("/rest/IUM/latest/ljob/notification", "admin").body.contains("reduced by 2"));
    }

    @Test
    void accessJobTakesTemporarySeatsBack() throws Exception {
        set("confluence-users", "admin", "w1");
        // Marks w1 in the access map; the background job must then take w1's seat and empty the
        // map.
        host.component(LandevexAccessMap.class).add("w1");
        waitFor(() -> !members("confluence-users").contains("w1"));
        assertTrue(host.component(LandevexAccessMap.class).getKeys().isEmpty());
    }

    @Test
    void membershipJobTrimsTheFreeVersionsWaitingGroup() throws Exception {
        set("ium-disabled", "e1", "e2", "e3", "w1", "w2", "dev1");
        set("confluence-users", "admin", "dev1");
        runNow("mjob", "MembershipJob");
        assertEquals(5, members("ium-disabled").size());
        assertEquals(List.of("admin"), members("confluence-users"));
    }

    // --- analytics ---

    @Test
    void analyticsListenerFillsTheTablesTheChartsRead() throws Exception {
        host.send("POST", "/rest/IUM/latest/charts/auditstatus", "admin", "application/json", "{\"auditStatus\":true}");
        assertTrue(DAO.getAuditStatus());
        LicenseAnalyticalService analytics = host.component(LicenseAnalyticalService.class);
        // Flushes and drops any earlier audit rows, so the count below starts from zero.
        analytics.testFlushDatabase();
        host.send("POST", "/rest/IUM/latest/charts/dropaudit", "admin", "application/json", "{}");
        for (int i = 0; i < 3; i++) {
            host.component(EventPublisher.class).publish(new CounterActionEvent(this, CounterActionEventType.ANALYTICAL_EVENT_AUTO_REMOVAL));
        }
        // The flush writes the three published events, which the chart then counts for the current
        // year and month.
        analytics.testFlushDatabase();
        String year = new java.text.SimpleDateFormat("yyyy").format(new java.util.Date());
        // The month number has no leading zero, for example 3 for March.
        String month = String.valueOf(java.time.LocalDate.now().getMonthValue());
        String chart = host.get("/rest/IUM/latest/charts/revocation?year=" + year + "&month=" + month, "admin").body;
        assertTrue(chart.contains("\"autoRemovalUserCount\":3"), chart);
        // The licence tier is 8, the host licence's user count.
        assertTrue(host.get("/rest/IUM/latest/charts/licenses?year=" + year + "&month=" + month, "admin").body.contains("\"confluenceLicenseTier\":8"));
        host.send("POST", "/rest/IUM/latest/charts/dropaudit", "admin", "application/json", "{}");
        // Dropping the audit must remove every counter event row.
        assertEquals(0, db.queryForObject("select count(*) from \"AO_DD5258_IUM_COUNTER_EVENT\"", Integer.class));
    }

    @Test
    void auditDropAndJobSettingsAreRefusedToUsersWhoAreNotAdmins() throws Exception {
        // Audit on and a known repeat interval, so refused writes can be detected as unchanged
        // values below.
        DAO.updateAuditStatus("true");
        DAO.updateRepeatInterval("24");
        host.component(EventPublisher.class).publish(new CounterActionEvent(this, CounterActionEventType.ANALYTICAL_EVENT_AUTO_REMOVAL));
        host.component(LicenseAnalyticalService.class).testFlushDatabase();
        String events = "select count(*) from \"AO_DD5258_IUM_COUNTER_EVENT\"";
        int before = db.queryForObject(events, Integer.class);
        assertTrue(before > 0);
        assertEquals(403, host.send("POST", "/rest/IUM/latest/charts/dropaudit", "w1", "application/json", "{}").status);
        assertEquals(403, host.send("POST", "/rest/IUM/latest/job/config?repeat_interval=1", "w1", "application/json", "").status);
        // Neither refused request changed the event count or the stored repeat interval.
        assertEquals(before, db.queryForObject(events, Integer.class));
        assertEquals("24", DAO.getRepeatInterval());
    }

    // --- helpers ---

    /** The group's members, sorted. */
    static List<String> members(String group) {
        // Compares lower_parent_name with the argument as given, so group names must be passed in
        // lower case. A group with no rows gives an empty list.
        return db.queryForList("select child_name from cwd_membership where lower_parent_name = ? order by child_name", String.class, group);
    }

    /** Makes the users the group's only members. */
    static void set(String group, String... users) {
        // Removes every current member, then adds the given users. Calling it with no users
        // empties the group.
        GroupManager groups = host.component(GroupManager.class);
        UserAccessor accessor = host.component(UserAccessor.class);
        try {
            var g = groups.getGroup(group);
            for (String name : members(group)) {
                groups.removeMembership(g, accessor.getUserByName(name));
            }
            for (String name : users) {
                groups.addMembership(g, accessor.getUserByName(name));
            }
        } catch (Exception e) {
            // Wrapped unchecked so that callers need no throws clause for membership failures.
            throw new IllegalStateException(e);
        }
        // The helper cache is cleared so the app sees the new membership straight away.
        host.component(IUMHelperCacheService.class).removeAllCache();
    }

    static void lastAccess(String user, int minutesAgo) {
        // Delete then insert keeps exactly one row per user. make_interval is PostgreSQL syntax,
        // so this helper needs a PostgreSQL schema.
        db.update("delete from \"AO_DD5258_NAV_USER\" where \"USER_NAME\" = ?", user);
        // The user key is set to the user name. The creation time of 40 days ago and request count
        // of 1 are the same for every user.
        db.update("insert into \"AO_DD5258_NAV_USER\" (\"USER_NAME\", \"USER_KEY\", \"LAST_ACCESS_TIME\", \"CREATION_TIME\", \"REQUEST_COUNT\")"
                + " values (?, ?, now() - make_interval(mins => ?), now() - interval '40 days', 1)", user, user, minutesAgo);
    }

    static boolean scheduled(Class<?> job) {
        // Jobs are looked up by runner key, the job class's fully qualified name. Any registered
        // job under that key counts as scheduled.
        return !host.component(SchedulerService.class).getJobsByJobRunnerKey(JobRunnerKey.of(job.getName())).isEmpty();
    }

    /** Runs the job through /rest/IUM/latest/{controller}/runnow (as the admin page's script) and waits for its JOB_RESULT row. */
    static void runNow(String controller, String process) throws Exception {
        // The process name is built into the SQL text, so it must be one of the fixed names that
        // the tests pass.
        String sql = "select count(*) from \"AO_DD5258_JOB_RESULT\" where \"PROCESS\" = '" + process + "'";
        int before = db.queryForObject(sql, Integer.class);
        // The X-Requested-With header is what the runnow endpoints need; without it they answer
        // 403.
        HttpResponse<String> r = send("admin", HttpRequest.newBuilder(uri("/rest/IUM/latest/" + controller + "/runnow"))
                .header("X-Requested-With", "XMLHttpRequest"));
        assertEquals(200, r.statusCode(), r.body());
        // Waiting for a count above the earlier one ignores result rows left by earlier runs.
        waitFor(() -> db.queryForObject(sql, Integer.class) > before);
    }

    static void waitFor(Supplier<Boolean> condition) throws InterruptedException {
        // Up to 150 polls 100 ms apart, about 15 seconds. The final check fails the test with
        // "timed out".
        for (int i = 0; i < 150 && !condition.get(); i++) {
            Thread.sleep(100);
        }
        assertTrue(condition.get(), "timed out");
    }

    /** Posts an admin settings form (fresh XSRF token, same session, the page as referer); answers the page. */
    static String admin(String... fields) throws Exception {
        return form("/plugins/servlet/ium-admin", fields);
    }

    static String users(String... fields) throws Exception {
        return form("/plugins/servlet/ium-users", fields);
    }

    static String form(String path, String... fields) throws Exception {
        // Every post fetches a fresh token from the group admin page, including posts to
        // ium-users. The shared cookie session is what ties the token to the POST.
        Matcher m = Pattern.compile("name=\"atl_token\" value=\"([^\"]+)\"")
                .matcher(send("admin", HttpRequest.newBuilder(uri("/plugins/servlet/ium-admin?page=group"))).body());
        assertTrue(m.find());
        StringBuilder body = new StringBuilder("atl_token=").append(m.group(1));
        // fields alternate name, value, so an odd count reads past the end of the array.
        // URLEncoder turns spaces into +, so "0 0 2 * * ?" is sent as 0+0+2+*+*+%3F.
        for (int i = 0; i < fields.length; i += 2) {
            body.append('&').append(URLEncoder.encode(fields[i], StandardCharsets.UTF_8)).append('=')
                    .append(URLEncoder.encode(fields[i + 1], StandardCharsets.UTF_8));
        }
        // The referer is the posted path itself.
        HttpResponse<String> r = send("admin", HttpRequest.newBuilder(uri(path)).header("Referer", host.baseUrl() + path)
                .header("Content-Type", "application/x-www-form-urlencoded").POST(HttpRequest.BodyPublishers.ofString(body.toString())));
        assertEquals(200, r.statusCode(), r.body());
        return r.body();
    }

    static HttpResponse<String> send(String user, HttpRequest.Builder b) throws Exception {
        // Basic auth where the password equals the user name, for example admin:admin. It is added
        // again on every call, so each request authenticates even without the session cookie.
        b.header("Authorization", "Basic " + Base64.getEncoder().encodeToString((user + ":" + user).getBytes(StandardCharsets.UTF_8)));
        return browser.send(b.build(), HttpResponse.BodyHandlers.ofString());
    }

    static URI uri(String path) {
        // path must start with a slash, because it is appended directly to the base URL.
        return URI.create(host.baseUrl() + path);
    }
}
