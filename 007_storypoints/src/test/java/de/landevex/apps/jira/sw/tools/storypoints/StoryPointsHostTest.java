/*
 * Runs the plugin on a test host with no host licence, started once for the class from the
 * storypoints_test schema, and checks pages, menus, REST answers and side-licence handling through
 * HTTP calls made as different seeded users. Before each test the stored field reference and
 * side-licence text are emptied and the cached side licence is reloaded, so no test sees another's
 * settings. One test restarts the host and reassigns the shared static field, and it ends with a
 * running host so the later tests and stop still work.
 */
package de.landevex.apps.jira.sw.tools.storypoints;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.Gson;

import de.landevex.apps.jira.sw.tools.storypoints.conditions.ConditionEvaluatorImpl;
import de.landevex.apps.jira.sw.tools.storypoints.data.DAO;
import de.landevex.apps.jira.sw.tools.storypoints.side.LicenseData;
import de.landevex.apps.jira.sw.tools.storypoints.side.VerifyMessage;
import de.landevex.apps.jira.sw.tools.storypoints.side.VerifyMessage.License_Result;

import java.lang.reflect.Field;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import standin.host.HostFixture;
import standin.host.HostFixture.Response;

/** The part on the stand-in host without a Marketplace licence. */
class StoryPointsHostTest {
    static final String ADMIN = "/plugins/servlet/storypoints/admin";
    /**
     * Side-licence text that never passes signature verification, as unsignedTextIsNoLicence
     * asserts. Saving it stores the text but yields no valid side licence.
     */
    static final String BAD_SIDE_LICENSE = "eyJhcHBLZXkiOiIifQ==$$c2lnbmF0dXJl";
    static HostFixture host;

    @BeforeAll
    static void start() throws Exception {
        host = HostFixture.schema("storypoints_test").start();
    }

    @AfterAll
    static void stop() throws Exception {
        host.close();
    }

    @BeforeEach
    void clearSettings() {
        DAO.updateCustomFieldReference("");
        DAO.updateSideLicense("");
        // Reloading after the stored text is emptied leaves the cache null, as the restart test
        // asserts, so each test starts with no side licence.
        ConditionEvaluatorImpl.setSideLicense();
    }

    @Test
    void unlicensedAdminWithoutSideLicenseGetsLicencePage() throws Exception {
        Response r = host.get(ADMIN, "admin");
        assertEquals(200, r.status);
        assertTrue(r.body.contains("id=\"storypoints-unlicensed\""), r.body);
    }

    @Test
    void nonAdminIsSentToLogin() throws Exception {
        Response r = host.get(ADMIN, "manager");
        assertEquals(302, r.status);
        assertTrue(r.header("Location").contains("/login.jsp?os_destination="), r.header("Location"));
    }

    @Test
    void sideLicenceViewOpensWithoutLicence() throws Exception {
        Response r = host.get(ADMIN + "?sl=1", "admin");
        assertTrue(r.body.contains("<textarea id=\"sideLicense\""), r.body);
        assertTrue(r.body.contains("<option value=\"customfield_10002\">Story Points</option>"), r.body);
    }

    @Test
    void saveStoresReferenceAndSideLicence() throws Exception {
        Response r = host.post(ADMIN + "?sl=1", "admin",
                Map.of("customFieldReference", "customfield_10003", "sideLicense", BAD_SIDE_LICENSE, "Save", "Save"));
        assertTrue(r.body.contains("<option value=\"customfield_10003\" selected=\"selected\">Remaining Estimate</option>"), r.body);
        assertTrue(r.body.contains("type=\"hidden\" id=\"sideLicense\" name=\"sideLicense\" value=\"" + BAD_SIDE_LICENSE + "\""), r.body);
        // the stored (unverified) side-licence text now opens the config page itself
        assertTrue(host.get(ADMIN, "admin").body.contains("selected=\"selected\">Remaining Estimate"));
        assertTrue(host.get("/rest/storypoints/1.0/config", "admin").body.contains("\"customFieldReference\":\"customfield_10003\""));
    }

    @Test
    void saveWithOtherLocaleWordChangesNothing() throws Exception {
        // The German-locale user posts the English word Save and the admin posts Speichern. The
        // test expects both posts to be ignored because the submitted word does not match the
        // button label for the poster's locale, so the reference emptied by clearSettings stays
        // empty.
        host.post(ADMIN + "?sl=1", "hans", Map.of("customFieldReference", "customfield_10002", "Save", "Save"));
        host.post(ADMIN + "?sl=1", "admin", Map.of("customFieldReference", "customfield_10002", "Save", "Speichern"));
        assertEquals("", DAO.getCustomFieldReference());
    }

    @Test
    void restConfigAndSideLicenceStatus() throws Exception {
        DAO.updateCustomFieldReference("customfield_10002");
        assertTrue(host.get("/rest/storypoints/latest/config", "user").body.contains("\"customFieldReference\":\"customfield_10002\""));
        assertTrue(host.get("/rest/storypoints/1.0/sidelicense", "user").body.contains("\"licenseStatus\":\"LICENSE_MISSING\""));
        host.post(ADMIN + "?sl=1", "admin", Map.of("customFieldReference", "", "sideLicense", BAD_SIDE_LICENSE, "Save", "Save"));
        String body = host.get("/rest/storypoints/1.0/sidelicense", "user").body;
        // The stored text verifies to no licence and getLicenseStatus(null) is LICENSE_MISSING, so
        // the status does not change after saving it.
        assertTrue(body.contains("\"licenseStatus\":\"LICENSE_MISSING\""), body);
        assertEquals(401, host.get("/rest/storypoints/1.0/config", null).status);
    }

    @Test
    void conditionsPickTheWebItems() throws Exception {
        String menu = host.get("/plugins/menu", "admin").body;
        assertTrue(menu.contains("id=\"storypoints-licence-link\""));
        assertFalse(menu.contains("id=\"storypoints-admin-link\""));
        assertFalse(menu.contains("id=\"storypoints-sidelicense-wrong-link\""));
        assertFalse(menu.contains("storypoints.js"));
        // Storing any side-licence text, even text that cannot be verified, makes the
        // WRONGSIDELICENSE condition true while the valid side-licence item stays hidden.
        DAO.updateSideLicense(BAD_SIDE_LICENSE);
        menu = host.get("/plugins/menu", "admin").body;
        assertTrue(menu.contains("id=\"storypoints-sidelicense-wrong-link\""));
        assertFalse(menu.contains("id=\"storypoints-sidelicense-link\""));
    }

    @Test
    void fieldOnIssuePageHonoursMissingLicence() throws Exception {
        Response r = host.get("/secure/issue?id=10000&edit=1", "user");
        assertTrue(r.body.contains("<span class=\"storypoints-unlicensed\">Story Points is not licensed</span>"), r.body);
        assertFalse(r.body.contains("storypoints-select"));
    }

    @Test
    void listenerLoadsSideLicenceAtStartAndClearsItAtStop() throws Exception {
        // Reflection reaches the private static cache, so a stale value can be planted before a
        // restart and again before a stop.
        Field f = ConditionEvaluatorImpl.class.getDeclaredField("sideLicense");
        f.setAccessible(true);
        host.close();
        // A LicenseData parsed from JSON and never verified serves as a non-null value that a
        // start must overwrite and a stop must clear.
        LicenseData stale = new Gson().fromJson("{\"users\":1}", LicenseData.class);
        f.set(null, stale);
        host = HostFixture.schema("storypoints_test").start();
        // Starting reloads the cache from the stored text, which clearSettings emptied, so it
        // becomes null.
        assertNull(ConditionEvaluatorImpl.getSideLicense(), "reloaded from the (empty) stored text");
        f.set(null, stale);
        host.close();
        assertNull(ConditionEvaluatorImpl.getSideLicense());
        // Restarts the host so the remaining tests and stop find it running.
        host = HostFixture.schema("storypoints_test").start();
    }

    // --- side-licence status branches (no valid signature needed)

    static LicenseData data(String json) {
        return new Gson().fromJson(json, LicenseData.class);
    }

    /**
     * A due date far in the future, written in the text form Gson's default date parsing accepts
     * here, so expiry never decides a case except the one that sets a past date.
     */
    static final String FUTURE = "\"dueDate\":\"Jan 1, 2099 12:00:00 AM\"";

    @Test
    void licenceStatusBranches() {
        assertEquals(License_Result.LICENSE_MISSING, VerifyMessage.getLicenseStatus(null));
        assertEquals(License_Result.LICENSE_EXPIRED,
                VerifyMessage.getLicenseStatus(data("{\"dueDate\":\"Jan 1, 2001 12:00:00 AM\",\"appKey\":\"\",\"sid\":\"\",\"users\":100}")));
        assertEquals(License_Result.LICENSE_WRONG_APPKEY,
                VerifyMessage.getLicenseStatus(data("{" + FUTURE + ",\"appKey\":\"other.app\",\"sid\":\"\",\"users\":100}")));
        assertEquals(License_Result.LICENSE_WRONG_SERVERID,
                VerifyMessage.getLicenseStatus(data("{" + FUTURE + ",\"appKey\":\"\",\"sid\":\"OTHER-SID\",\"users\":100}")));
        // 4 active users in the seed
        assertEquals(License_Result.LICESE_USERS_LIMIT,
                VerifyMessage.getLicenseStatus(data("{" + FUTURE + ",\"appKey\":\"\",\"sid\":\"\",\"users\":3}")));
        // Passes every check: the exact app key, the seed's server id, and a limit of 4 against
        // the seed's 4 active users. The limit of 3 in the case above fails, so a limit equal to
        // the user count is enough.
        LicenseData ok = data("{" + FUTURE + ",\"appKey\":\"de.landevex.apps.jira.sw.tools.StoryPoints\","
                + "\"sid\":\"BSTD-1234-5678-9ABC\",\"users\":4,\"SSN\":\"S-1\",\"customer\":\"ACME\"}");
        assertEquals(License_Result.LICENSE_OK, VerifyMessage.getLicenseStatus(ok));
        assertEquals("ACME", ok.getCustomer());
        assertNotNull(ok.getDueDate());
    }

    @Test
    void unsignedTextIsNoLicence() throws Exception {
        // Text that fails verification gives null rather than an exception, and so does stored
        // text that has no licence form at all.
        assertNull(VerifyMessage.verifyMessageString(BAD_SIDE_LICENSE));
        DAO.updateSideLicense("not a licence");
        assertNull(VerifyMessage.checkSideLicenses());
    }
}
