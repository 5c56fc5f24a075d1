/*
 * Runs the portal styler part on a HostFixture host with the licence manager and plugin controller
 * replaced by anonymous classes. A licence is present only while the static licensed flag is set,
 * and module enable/disable calls are recorded in toggles. Before each test the flag, the toggles
 * and the stored CSS, JS and side licence are reset. The tests cover the config page with and
 * without a licence, saving with a localized button, transformed CSS and JS resources, the
 * anonymous script, side licence storage and the order of VerifyMessage's status checks.
 */
package de.landevex.apps.jira.portalstyler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atlassian.jira.plugin.ClusterAwareJiraPluginController;
import com.atlassian.plugin.servlet.DownloadableResource;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.entity.LicenseError;
import com.atlassian.upm.api.license.entity.PluginLicense;
import com.atlassian.upm.api.util.Option;
import com.atlassian.webresource.api.transformer.TransformableResource;
import com.google.gson.Gson;

import de.landevex.apps.jira.portalstyler.condition.ConditionEvaluatorImpl;
import de.landevex.apps.jira.portalstyler.config.DAO;
import de.landevex.apps.jira.portalstyler.side.LicenseData;
import de.landevex.apps.jira.portalstyler.side.VerifyMessage;
import de.landevex.apps.jira.portalstyler.side.VerifyMessage.License_Result;
import de.landevex.apps.jira.portalstyler.transformation.CSSTransformer;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;
import javax.servlet.http.HttpServletResponse;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import standin.host.HostFixture;
import standin.host.HostFixture.Response;

/** The part on the stand-in host; the Marketplace licence is switched on by this test code only. */
class PortalStylerHostTest {
    static final String PAGE = "/plugins/servlet/portalstyler/config";
    /**
     * Download path of the plugin's web resource module; portalstyler.css and portalstyler.js
     * below it go through the transformers.
     */
    static final String RES = "/download/resources/de.landevex.apps.jira.enhancedportal.PortalStyler:PortalStyler-resources/";
    /**
     * Two parts joined by $$; it is expected to be stored and echoed but to yield no licence data.
     */
    static final String BAD_SIDE_LICENSE = "eyJhcHBLZXkiOiIifQ==$$c2lnbmF0dXJl";
    /**
     * Read by the replaced licence manager on each call, so a test turns the licence on just by
     * setting it.
     */
    static boolean licensed;
    /**
     * Keeps the order of module calls for the save test.
     */
    static final List<String> toggles = new ArrayList<>();
    static HostFixture host;

    @BeforeAll
    static void start() throws Exception {
        // A licence that reports no error and is valid.
        PluginLicense licence = new PluginLicense() {
            public Option<LicenseError> getError() {
                return Option.none();
            }

            public boolean isValid() {
                return true;
            }
        };
        // Returns the licence only while licensed is true.
        PluginLicenseManager manager = new PluginLicenseManager() {
            public Option<PluginLicense> getLicense() {
                return licensed ? Option.some(licence) : Option.none();
            }

            public String getPluginKey() {
                return "de.landevex.apps.jira.enhancedportal.PortalStyler";
            }
        };
        // Records module toggles instead of performing them.
        ClusterAwareJiraPluginController controller = new ClusterAwareJiraPluginController() {
            public void disablePluginModule(String key) {
                toggles.add("disable " + key);
            }

            public void enablePluginModule(String key) {
                toggles.add("enable " + key);
            }
        };
        // Replaces the host's components with these objects before the host starts.
        host = HostFixture.schema("portalstyler_test").seed("classpath:portalstyler-seed.json")
                .replace(PluginLicenseManager.class, manager).replace(ClusterAwareJiraPluginController.class, controller).start();
    }

    @AfterAll
    static void stop() throws Exception {
        host.close();
    }

    @BeforeEach
    void reset() {
        // setSideLicense runs after the stored side licence is emptied, so its state follows the
        // cleared value.
        licensed = false;
        toggles.clear();
        DAO.updateUserCSS("");
        DAO.updateUserJS("");
        DAO.updateSideLicense("");
        ConditionEvaluatorImpl.setSideLicense();
    }

    @Test
    void unlicensedAdminGetsLicencePageAndNoResources() throws Exception {
        // Without a licence, both the page and a save show the no-licence block and nothing is
        // stored. The menu offers only the licence link, and the CSS resource gives 404.
        assertTrue(host.get(PAGE, "admin").body.contains("id=\"ps-nolicense\""));
        Response save = host.post(PAGE, "admin", Map.of("Save", "Save", "userCSS", "a{}"));
        assertTrue(save.body.contains("id=\"ps-nolicense\""), save.body);
        assertEquals("", DAO.getValue("userCSS"));
        String menu = host.get("/plugins/menu", "admin").body;
        assertTrue(menu.contains("id=\"portalstyler-license-link\""));
        assertFalse(menu.contains("id=\"portalstyler-config-link\"") || menu.contains("id=\"portalstyler-sidelicense-link\""));
        assertEquals(404, host.get(RES + "portalstyler.css", null).status);
    }

    @Test
    void nonAdminIsRefused() throws Exception {
        // GET redirects a non-admin; POST is refused with 403.
        assertEquals(302, host.get(PAGE, "user").status);
        assertEquals(403, host.post(PAGE, "user", Map.of("Save", "Save")).status);
    }

    @Test
    void licensedAdminSeesDefaultCssThenSaves() throws Exception {
        licensed = true;
        Response r = host.get(PAGE, "admin");
        assertTrue(r.body.contains(">/* Portal Styler default CSS"), r.body);
        r = host.post(PAGE, "admin", Map.of("Save", "Save", "userCSS", "body{color:red}", "userJS", "var ps=1;"));
        assertTrue(r.body.contains("id=\"ps-success\">The configuration has been saved."), r.body);
        assertTrue(r.body.contains(">body{color:red}</textarea>") && r.body.contains(">var ps=1;</textarea>"), r.body);
        // Read straight from the settings table under its global key.
        assertEquals("body{color:red}", host.host().getDatabase().jdbc().queryForObject(
                "select setting_value from host_plugin_settings where setting_key = ?", String.class,
                "global:de.landevex.apps.jira.PortalStyler.userCSS"));
        String key = "de.landevex.apps.jira.enhancedportal.PortalStyler:PortalStyler-resources";
        // One save disables then enables the resource module, once each and in that order.
        assertEquals(List.of("disable " + key, "enable " + key), toggles);
    }

    @Test
    void saveComparesWithTheUsersLocale() throws Exception {
        licensed = true;
        // For this user the button label is "Speichern", and posting that label is what makes the
        // save go through.
        assertTrue(host.get(PAGE, "hans").body.contains("name=\"Save\" value=\"Speichern\""));
        host.post(PAGE, "hans", Map.of("Save", "Speichern", "userCSS", "h1{}"));
        assertEquals("h1{}", DAO.getUserCSS());
    }

    @Test
    void transformersServeStoredCssAndJs() throws Exception {
        licensed = true;
        DAO.updateUserCSS(".cv{margin:0}");
        DAO.updateUserJS("alert(1);");
        // Requested without a login: the transformers replace the files' content with the stored
        // CSS and JS, and the CSS keeps a text/css type.
        Response css = host.get(RES + "portalstyler.css", null);
        assertEquals(".cv{margin:0}", css.body);
        assertTrue(css.header("Content-Type").startsWith("text/css"));
        assertEquals("alert(1);", host.get(RES + "portalstyler.js", null).body);
        // With a licence, the menu shows the config link.
        assertTrue(host.get("/plugins/menu", "admin").body.contains("id=\"portalstyler-config-link\""));
    }

    @Test
    void transformerServesStoredCssThroughServeResourceToo() throws Exception {
        // No licence here; the transformer is driven directly rather than over HTTP.
        DAO.updateUserCSS(".sv{}");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Collects whatever the transformer writes into out.
        ServletOutputStream body = new ServletOutputStream() {
            public boolean isReady() {
                return true;
            }

            public void setWriteListener(WriteListener listener) {
            }

            public void write(int b) {
                out.write(b);
            }
        };
        ClassLoader loader = getClass().getClassLoader();
        // A response whose only working method is getOutputStream; every other call returns null.
        HttpServletResponse response = (HttpServletResponse) Proxy.newProxyInstance(loader, new Class<?>[] {HttpServletResponse.class},
                (proxy, method, args) -> "getOutputStream".equals(method.getName()) ? body : null);
        // the placeholder file writes its own text, whether streamed or served
        DownloadableResource placeholder = (DownloadableResource) Proxy.newProxyInstance(loader, new Class<?>[] {DownloadableResource.class},
                (proxy, method, args) -> {
                    if ("getContentType".equals(method.getName())) {
                        return "text/css";
                    }
                    ((OutputStream) ("streamResource".equals(method.getName()) ? args[0] : body)).write("/* placeholder */".getBytes());
                    return null;
                });
        // Every call on this resource returns the placeholder.
        TransformableResource resource = (TransformableResource) Proxy.newProxyInstance(loader, new Class<?>[] {TransformableResource.class},
                (proxy, method, args) -> placeholder);
        // The null arguments show that serveResource needs only the response. The stored text, not
        // the placeholder's, must reach the stream.
        new CSSTransformer(null).makeResourceTransformer(null).transform(resource, null).serveResource(null, response);
        assertEquals(".sv{}", out.toString());
    }

    @Test
    void anonymousScriptCarriesStoredCss() throws Exception {
        // Quotes in the stored CSS are JSON-escaped in the assigned object, and no login is
        // needed.
        DAO.updateUserCSS("p{x:\"y\"}");
        Response r = host.get("/rest/portalstyler/1.0/js/javascript", null);
        assertEquals(200, r.status);
        assertEquals("landevexPortalStylerDAO={\"userCSS\":\"p{x:\\\"y\\\"}\"}", r.body);
    }

    @Test
    void sideLicenceIsStoredShownAndCleared() throws Exception {
        // sl=1 selects the side licence form, which echoes the stored text.
        Response r = host.post(PAGE + "?sl=1", "admin", Map.of("sideLicense", BAD_SIDE_LICENSE));
        assertTrue(r.body.contains(">" + BAD_SIDE_LICENSE + "</textarea>"), r.body);
        // The raw stored text is returned to any logged-in user.
        assertEquals("{\"licenseKey\":\"" + BAD_SIDE_LICENSE + "\"}", host.get("/rest/portalstyler/1.0/license/licensekey", "user").body);
        // the signature does not verify: no side licence data
        assertTrue(host.get("/rest/portalstyler/1.0/license/sidelicense", "user").body.contains("\"licenseStatus\":\"LICENSE_MISSING\""));
        // Anonymous requests are refused with 401.
        assertEquals(401, host.get("/rest/portalstyler/1.0/license/sidelicense", null).status);
        assertTrue(host.get("/plugins/menu", "admin").body.contains("id=\"portalstyler-sidelicense-link\""));
        // stored text lets Save through; the page itself stays behind the licence
        assertTrue(host.post(PAGE, "admin", Map.of("Save", "Save", "userCSS", "i{}")).body.contains("id=\"ps-success\""));
        assertEquals("i{}", DAO.getUserCSS());
        assertTrue(host.get(PAGE, "admin").body.contains("id=\"ps-nolicense\""));

        // Posting an empty value clears storage and removes the menu link.
        host.post(PAGE + "?sl=1", "admin", Map.of("sideLicense", ""));
        assertEquals("", DAO.getSideLicense());
        assertFalse(host.get("/plugins/menu", "admin").body.contains("id=\"portalstyler-sidelicense-link\""));
    }

    @Test
    void sideLicenceStatusOrder() {
        // Checks run in order: missing, then expiry, app key, server id and user limit. The
        // expired case also has a bad key and id, yet expiry wins. The full app key and that
        // server id pass, so only the limit of 2 fails, while 3 users with empty key and id are
        // accepted.
        assertEquals(License_Result.LICENSE_MISSING, VerifyMessage.getLicenseStatus(null));
        assertEquals(License_Result.LICENSE_EXPIRED, VerifyMessage.getLicenseStatus(data("Jan 1, 2020 12:00:00 AM", "x", "x", 1)));
        assertEquals(License_Result.LICENSE_WRONG_APPKEY, VerifyMessage.getLicenseStatus(data("Jan 1, 2099 12:00:00 AM", "other", "", 10)));
        assertEquals(License_Result.LICENSE_WRONG_SERVERID, VerifyMessage.getLicenseStatus(data("Jan 1, 2099 12:00:00 AM", "", "BSTD-0", 10)));
        assertEquals(License_Result.LICESE_USERS_LIMIT, VerifyMessage.getLicenseStatus(
                data("Jan 1, 2099 12:00:00 AM", "de.landevex.apps.jira.enhancedportal.PortalStyler", "BSTD-1234-5678-9ABC", 2)));
        assertEquals(License_Result.LICENSE_OK, VerifyMessage.getLicenseStatus(data("Jan 1, 2099 12:00:00 AM", "", "", 3)));
    }

    /**
     * Builds LicenseData through Gson. due must use Gson's default Date text format, and SSN is
     * always S1.
     */
    static LicenseData data(String due, String appKey, String sid, int users) {
        return new Gson().fromJson("{\"dueDate\":\"" + due + "\",\"appKey\":\"" + appKey + "\",\"sid\":\"" + sid
                + "\",\"users\":" + users + ",\"SSN\":\"S1\",\"customer\":\"C\"}", LicenseData.class);
    }
}
