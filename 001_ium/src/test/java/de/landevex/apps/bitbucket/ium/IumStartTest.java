/*
 * Starts the part in a host fixture once for the whole class and checks what start-up leaves
 * behind. It checks that settings are loaded, the server ID is read and no side licence is held.
 * It checks that the scheduler has the daily and access jobs but not the cluster job, and that the
 * admin servlet shows the licence page. The last test stores a side licence text through the
 * servlet, reads it back, then posts an empty text so the shared host is left without one.
 */
package de.landevex.apps.bitbucket.ium;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atlassian.scheduler.SchedulerService;
import com.atlassian.scheduler.config.JobId;

import de.landevex.apps.bitbucket.ium.conditions.ConditionEvaluatorIUMImpl;
import de.landevex.apps.bitbucket.ium.config.DAO;
import de.landevex.apps.bitbucket.ium.job.IUMAccessJob;
import de.landevex.apps.bitbucket.ium.job.IUMClusterJob;
import de.landevex.apps.bitbucket.ium.job.IUMDailyJob;
import de.landevex.apps.bitbucket.ium.listener.IUMListener;

import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.host.HostFixture;

/** The part as the host loads it: component order, listener start-up, admin page behind the licence. */
class IumStartTest {
    /**
     * One host serves every test, so state one test changes is seen by the others; that is why
     * sideLicencePageStoresTheText clears its text at the end.
     */
    static HostFixture host;

    @BeforeAll
    static void start() throws Exception {
        host = IumHost.start("ium_start_test");
    }

    @AfterAll
    static void stop() throws Exception {
        IumHost.stop(host);
    }

    @Test
    void settingsAreSetBeforeAnyRead() {
        assertNotNull(DAO.getSettings());
        assertEquals("B1AB-C2D3-E4F5-G6H7", ConditionEvaluatorIUMImpl.getOurServerID());
        // Null means start-up found no side licence to load.
        assertNull(ConditionEvaluatorIUMImpl.getSideLicense());
    }

    @Test
    void listenerStartsDailyAndAccessJobsOnly() {
        SchedulerService scheduler = host.component(SchedulerService.class);
        assertTrue(IUMListener.PLUGIN_ENABLED);
        assertNotNull(scheduler.getJobDetails(JobId.of(IUMDailyJob.class.getName())));
        assertNotNull(scheduler.getJobDetails(JobId.of(IUMAccessJob.class.getName())));
        // The listener's start-up must not schedule the cluster job, so no job details exist under
        // its class name.
        assertNull(scheduler.getJobDetails(JobId.of(IUMClusterJob.class.getName())));
    }

    @Test
    void adminPageIsTheLicencePageWithoutValidSideLicence() throws Exception {
        HostFixture.Response r = host.get("/plugins/servlet/ium-config", "admin");
        assertEquals(200, r.status);
        // The body is passed as the failure message so a wrong page shows what was rendered.
        assertTrue(r.body.contains("id=\"licenseError\""), r.body);
        assertTrue(r.body.contains("ium-config?page=sl"));
    }

    @Test
    void sideLicencePageStoresTheText() throws Exception {
        HostFixture.Response r = host.post("/plugins/servlet/ium-config", "admin", Map.of("page", "sl", "sideLicense", "not-a-licence"));
        assertEquals(200, r.status);
        assertTrue(r.body.contains("not-a-licence") && r.body.contains("id=\"successMessage\""), r.body);
        assertEquals("not-a-licence", DAO.getSideLicense());
        // The text is kept as stored even though it does not verify as a licence.
        assertFalse(ConditionEvaluatorIUMImpl.isLicenseValid());
        assertTrue(host.get("/plugins/servlet/ium-config?page=sl", "admin").body.contains("not-a-licence"));
        // Posting an empty text resets the stored side licence for the other tests sharing this
        // host.
        host.post("/plugins/servlet/ium-config", "admin", Map.of("page", "sl", "sideLicense", ""));
    }
}
