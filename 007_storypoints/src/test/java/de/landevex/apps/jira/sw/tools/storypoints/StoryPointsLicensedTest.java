/*
 * Starts the test host with PluginLicenseManager replaced by a manager built in this test whose
 * single licence carries no error, so the plugin runs licensed, then checks the admin page, the
 * custom field and the menu. The host starts once for the class and the settings are stored right
 * after, so every test sees customfield_10002 as the referenced field and no side licence.
 */
package de.landevex.apps.jira.sw.tools.storypoints;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.entity.LicenseError;
import com.atlassian.upm.api.license.entity.PluginLicense;
import com.atlassian.upm.api.util.Option;

import de.landevex.apps.jira.sw.tools.storypoints.data.DAO;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.host.HostFixture;

/** The part on the stand-in host with a Marketplace licence set by this test. */
class StoryPointsLicensedTest {
    static HostFixture host;

    /**
     * Builds a manager whose one licence reports an error only when error is non-null; with null,
     * isLicenseValid counts it as an error-free licence.
     */
    static PluginLicenseManager licence(LicenseError error) {
        PluginLicense licence = new PluginLicense() {
            public Option<LicenseError> getError() {
                return Option.option(error);
            }

            public boolean isValid() {
                return error == null;
            }
        };
        return new PluginLicenseManager() {
            public Option<PluginLicense> getLicense() {
                return Option.some(licence);
            }

            public String getPluginKey() {
                return "de.landevex.apps.jira.sw.tools.StoryPoints";
            }
        };
    }

    @BeforeAll
    static void start() throws Exception {
        host = HostFixture.schema("storypoints_test").replace(PluginLicenseManager.class, licence(null)).start();
        // An empty side-licence text leaves the host licence as the only reason the plugin counts
        // as licensed.
        DAO.updateSideLicense("");
        DAO.updateCustomFieldReference("customfield_10002");
    }

    @AfterAll
    static void stop() throws Exception {
        host.close();
    }

    @Test
    void adminPageListsNumberFieldsOnly() throws Exception {
        String body = host.get("/plugins/servlet/storypoints/admin", "admin").body;
        assertTrue(body.contains("<option value=\"customfield_10002\" selected=\"selected\">Story Points</option>"), body);
        assertTrue(body.contains("<option value=\"customfield_10003\">Remaining Estimate</option>"), body);
        // Seeded fields that are not number fields must not be offered, and the licensed admin
        // page shows no side-licence textarea.
        assertFalse(body.contains("Team") || body.contains("Story Point Select"), body);
        assertFalse(body.contains("<textarea"), body);
    }

    @Test
    void fieldRendersOptionsAndReferencedField() throws Exception {
        String edit = host.get("/secure/issue?id=10000&edit=1", "user").body;
        // The edit control carries the referenced field id and the decimal flag as data attributes
        // for the field script.
        assertTrue(edit.contains("data-cf-reference=\"customfield_10002\" data-convert-decimal=\"false\""), edit);
        assertTrue(edit.contains("data-points=\"13\">13</option>"), edit);
        assertTrue(edit.contains("Writes into Story Points"), edit);
        assertTrue(edit.contains("/download/resources/de.landevex.apps.jira.sw.tools.StoryPoints:storypoints-field-resources/storypoints.js"));
        // German locale: decimal comma; option[0] is the value whatever is stored
        assertTrue(host.get("/secure/issue?id=10000&edit=1", "hans").body.contains("data-points=\"0.5\" selected=\"selected\">0,5</option>"));
        // the view shows option[0], whatever is stored
        assertTrue(host.get("/secure/issue?id=10001", "user").body.contains("data-cf-reference=\"customfield_10002\">0.5</span>"));
    }

    @Test
    void licensedMenuAndResources() throws Exception {
        String menu = host.get("/plugins/menu", "admin").body;
        assertTrue(menu.contains("id=\"storypoints-admin-link\""));
        // With a licence the admin link replaces the licence link, the reverse of the unlicensed
        // menu.
        assertFalse(menu.contains("id=\"storypoints-licence-link\""));
        assertTrue(host.get("/download/resources/de.landevex.apps.jira.sw.tools.StoryPoints:storypoints-field-resources/storypoints.js", null)
                .body.contains("data-cf-reference"));
    }
}
