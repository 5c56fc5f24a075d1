/*
 * Runs the plugin inside one host fixture, started once for the whole class on a schema named
 * after the process id, seeded from ium-seed.json and dropped after the last test. Tests share
 * that host and the static DAO settings, and values written by one test stay in place for the
 * next, so a test that depends on group or job settings writes them first. Results are read back
 * through host components, Active Objects rows and the host's outbox endpoint.
 */
package de.landevex.apps.confluence.ium;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.user.GroupManager;
import com.atlassian.confluence.user.UserAccessor;

import de.landevex.apps.confluence.ium.config.DAO;
import de.landevex.apps.confluence.ium.job.IUMSyncJob;
import de.landevex.apps.confluence.ium.job.JobData;
import de.landevex.apps.confluence.ium.job.JobDataUtils;
import de.landevex.apps.confluence.ium.job.MonitorJobRunner;
import de.landevex.apps.confluence.ium.model.JobResult;
import de.landevex.apps.confluence.ium.model.NavUserDTO;
import de.landevex.apps.confluence.ium.notif.IUMDailyReportManager;
import de.landevex.apps.confluence.ium.repository.NavUserRepository;
import de.landevex.apps.confluence.ium.repository.PocketRepository;
import de.landevex.apps.confluence.ium.util.IUMHelperCacheService;

import net.java.ao.Query;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.host.HostFixture;

import java.util.Date;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The core of 002 on the stand-in host: jobs on the host scheduler, the access cache, job data from settings. */
class IumCoreTest {
    /**
     * Shared by every test. It is set in start and closed in stop.
     */
    static HostFixture host;

    @BeforeAll
    static void start() throws Exception {
        // own schema per run, so runs in parallel working copies don't meet
        host = HostFixture.schema("ium_test_" + ProcessHandle.current().pid()).seed("classpath:ium-seed.json")
                .setting("ao.prefix", "AO_DD5258").setting("scan", "de.landevex.apps.confluence.ium").start();
    }

    @AfterAll
    static void stop() throws Exception {
        // The schema is dropped while the fixture's database is still open. CASCADE takes the
        // plugin tables with it.
        host.host().getDatabase().jdbc().execute("DROP SCHEMA IF EXISTS " + host.host().getDatabase().getSchema() + " CASCADE");
        host.close();
    }

    @Test
    void syncJobScheduledThroughTheMonitorRunsOnTheHostSchedulerAndRecordsItsResult() throws Exception {
        DAO.updateSyncAllSrcGoups("developers");
        DAO.updateSyncAllTargetGoups("synced");
        JobData jobData = JobDataUtils.createFakeIUMSyncJobData();
        jobData.getParameters().put("current_user", "admin");
        // Scheduling only hands the job to the host scheduler, so the result row appears later.
        host.component(MonitorJobRunner.class).doSchedule(jobData, IUMSyncJob.getInstance());

        ActiveObjects ao = host.component(ActiveObjects.class);
        JobResult[] results = new JobResult[0];
        // Polls at most 100 times with 100 ms pauses, about 10 s in all, and stops as soon as a
        // SyncJob row exists.
        for (int i = 0; i < 100 && results.length == 0; i++) {
            Thread.sleep(100);
            results = ao.find(JobResult.class, Query.select().where("PROCESS = ?", "SyncJob"));
        }
        assertEquals(1, results.length);
        // Both developers are copied into synced, and the one seeded member of synced outside
        // developers is removed, so synced ends as exactly dev1 and dev2.
        assertEquals(2, results[0].getUserCopied());
        assertEquals(1, results[0].getUserRemoved());
        assertEquals("admin", results[0].getUserName());
        UserAccessor users = host.component(UserAccessor.class);
        assertEquals(List.of("dev1", "dev2"), users.getMemberNamesAsList(host.component(GroupManager.class).getGroup("synced")));
        // The sync mail is checked through the outbox the host keeps for sent mail.
        HostFixture.Response outbox = host.get("/host/outbox", "admin");
        assertEquals(200, outbox.status);
        assertTrue(outbox.body.contains("Sync Job: Automatic User Sync Job"), outbox.body);
    }

    @Test
    void cacheAnswersGroupAccessFromMembershipsUntilEvicted() throws Exception {
        DAO.updateIUMGroup("ium-enabled");
        DAO.updateIUMGroupDisabled("ium-disabled");
        IUMHelperCacheService cache = host.component(IUMHelperCacheService.class);
        // Clears entries left by earlier tests, so the first answers come from the seeded
        // memberships.
        cache.removeAllCache();
        assertTrue(cache.isUserInEnableGroups("ena"));
        assertFalse(cache.isUserInDisableGroups("ena"));
        assertTrue(cache.isUserInDisableGroups("disa"));
        assertFalse(cache.isUserInEnableGroups("admin"));

        GroupManager groups = host.component(GroupManager.class);
        UserAccessor users = host.component(UserAccessor.class);
        // The membership is changed behind the cache's back, so the next check still answers from
        // the cached entry.
        groups.removeMembership(groups.getGroup("ium-enabled"), users.getUserByName("ena"));
        assertTrue(cache.isUserInEnableGroups("ena"));
        // Evicting only ena forces her groups to be read again, which now gives false.
        cache.removeUserAccessFromCache("ena");
        assertFalse(cache.isUserInEnableGroups("ena"));
        groups.addMembership(groups.getGroup("ium-enabled"), users.getUserByName("ena"));
        // Group eviction clears every user's access entry, so the re-added membership shows up
        // without evicting ena herself.
        cache.removeGroupAccessFromCache("ium-enabled");
        assertTrue(cache.isUserInEnableGroups("ena"));
    }

    @Test
    void oldestMembersComeFirstWithTheirRecordedActivityFromTheAoTable() {
        NavUserDTO activity = new NavUserDTO();
        activity.setUserName("dev2");
        activity.setUserKey("dev2");
        activity.setRequestCount(1L);
        activity.setLastAccessTime(new Date());
        activity.setCreationTime(new Date());
        // Only dev2 gets an activity row. The other developers have none.
        host.component(NavUserRepository.class).save(activity);

        List<NavUserDTO> oldest = host.component(PocketRepository.class).getOldestUsers("developers", 0, 10);
        // All three developers come back, and dev2 is last with the request count taken from its
        // row. The first member has no row, so its last access time is null.
        assertEquals(3, oldest.size());
        assertEquals("dev2", oldest.get(2).getUserNameEx());
        assertEquals(1L, oldest.get(2).getRequestCount());
        assertNull(oldest.get(0).getLastAccessTime());
    }

    @Test
    void logoutOnTheJakartaWebLayerGivesTheSeatBack() throws Exception {
        DAO.updateIUMGroup("ium-enabled");
        DAO.updateIUMGroupDisabled("ium-disabled");
        UserAccessor users = host.component(UserAccessor.class);
        assertTrue(users.getGroupNamesForUserName("leaver").contains("ium-enabled"));

        host.get("/logout", "leaver");
        // Logout moves leaver from ium-enabled into ium-disabled, and the exact list shows no
        // other group remains.
        assertEquals(List.of("ium-disabled"), users.getGroupNamesForUserName("leaver"));
    }

    @Test
    void dailyDigestMailsWaitingUsersThePagesChangedSinceYesterday() throws Exception {
        DAO.updateIUMGroupDisabled("ium-disabled");
        // Creates a page through the host's page endpoint, so the digest has a changed page to
        // report.
        assertEquals(200, host.post("/host/confluence/page", "admin",
                Map.of("space", "DS", "title", "Release notes", "body", "<p>shipped</p>")).status);

        host.component(IUMDailyReportManager.class).generateDailyReportsExemption(-1);
        String mails = host.get("/host/outbox", "admin").body;
        // disa sits in the disabled group, so she is expected to get a "Daily update" mail that
        // names the new page.
        assertTrue(mails.contains("\"recipient\":\"disa\"") && mails.contains("Daily update") && mails.contains("Release notes"), mails);
    }

    @Test
    void jobDataIsBuiltFromStoredSettings() {
        DAO.updateSyncAllSrcGoups("developers;confluence-users");
        DAO.updateSyncAllTargetGoups("ium-disabled");
        DAO.updateSyncCronExpression("0 30 3 * * ?");
        JobData sync = JobDataUtils.createIUMSyncJobData();
        assertEquals("0 30 3 * * ?", sync.getCronExpression());
        // The semicolon-separated source list is passed through unchanged.
        assertEquals("developers;confluence-users", sync.getParameters().get("source_all_groups"));
        assertEquals("ium-disabled", sync.getParameters().get("target_all_group"));

        // With the cron expression empty, the job falls back to an interval: "6" hours gives 6 ×
        // 3,600,000 = 21,600,000 ms, and "4" becomes the starting value.
        DAO.updateSyncCronExpression("");
        DAO.updateSyncRepeatInterval("6");
        DAO.updateSyncStartingFrom("4");
        sync = JobDataUtils.createIUMSyncJobData();
        assertNull(sync.getCronExpression());
        assertEquals(6L * 3600_000L, sync.getRepeatInterval());
        assertEquals(4, sync.getStartingFrom());

        DAO.updateRemovalInactivityDuration("15");
        // The setting is read as minutes: 15 × 60,000 = 900,000 ms.
        assertEquals(15L * 60_000L, JobDataUtils.createIUMJobData().getParameters().get("inactivity_interval"));
        DAO.updateSyncLicenseInterval("30");
        JobData licence = JobDataUtils.createIUMLicenseJobData();
        // Also minutes: 30 × 60,000 = 1,800,000 ms. The licence job is marked to start right away.
        assertEquals(30L * 60_000L, licence.getRepeatInterval());
        assertEquals(Boolean.TRUE, licence.getParameters().get("start_immediate"));
    }
}
