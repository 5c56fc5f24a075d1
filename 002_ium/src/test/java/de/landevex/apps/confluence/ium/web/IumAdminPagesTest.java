/*
 * Checks the IUM add-on's web side on an embedded Confluence host: scheduled jobs at start-up,
 * every admin page, saving settings, seating a waiting user over REST and through the SAML
 * consumer, and mention notifications. One host serves the whole class, started once on a
 * per-process schema and dropped after. Settings stored through DAO therefore outlive each test,
 * so tests that need particular groups or queue sizes write them first. Admin form posts go
 * through a cookie-keeping client that sends Basic credentials, and token() must run before
 * postAdmin to supply the atl_token field.
 */
package de.landevex.apps.confluence.ium.web;

import com.atlassian.scheduler.SchedulerService;
import com.atlassian.scheduler.config.JobRunnerKey;

import de.landevex.apps.confluence.ium.config.DAO;
import de.landevex.apps.confluence.ium.job.IUMDailyJob;
import de.landevex.apps.confluence.ium.job.IUMLicenseJob;
import de.landevex.apps.confluence.ium.saml.SAMLHelper;
import de.landevex.apps.confluence.ium.saml.SAMLSignatureValidationException;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.atlassian.confluence.spaces.Space;

import standin.host.HostFixture;
import standin.host.confluence.ConfluencePlatformServices;
import standin.host.services.Outbox;

import java.net.CookieManager;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** 002's web side on the stand-in host: start-up, the admin pages, a settings post and a seat from the queue page's REST. */
class IumAdminPagesTest {
    /**
     * Shared by every test; created in start() and closed in stop(), so state written by one test
     * is visible to the next.
     */
    static HostFixture host;
    /**
     * The cookie handler keeps the session that token() opens for the later form posts. Redirects
     * are not followed, so postAdmin sees the 302 and its Location instead of the target page.
     */
    static final HttpClient browser = HttpClient.newBuilder().cookieHandler(new CookieManager())
            .followRedirects(HttpClient.Redirect.NEVER).build();

    @BeforeAll
    static void start() throws Exception {
        // The process id in the schema name keeps concurrent runs against one database apart; the
        // seed file and both settings are applied before start().
        host = HostFixture.schema("ium_web_test_" + ProcessHandle.current().pid()).seed("classpath:ium-web-seed.json")
                .setting("ao.prefix", "AO_DD5258").setting("scan", "de.landevex.apps.confluence.ium").start();
    }

    @AfterAll
    static void stop() throws Exception {
        // The drop goes through the host's own database connection, so it has to run before
        // close().
        host.host().getDatabase().jdbc().execute("DROP SCHEMA IF EXISTS " + host.host().getDatabase().getSchema() + " CASCADE");
        host.close();
    }

    @Test
    void startUpSchedulesTheAlwaysOnJobs() {
        // Start-up alone must have registered at least one job for each runner key, and each key
        // is the job class's full name.
        SchedulerService scheduler = host.component(SchedulerService.class);
        assertFalse(scheduler.getJobsByJobRunnerKey(JobRunnerKey.of(IUMDailyJob.class.getName())).isEmpty());
        assertFalse(scheduler.getJobsByJobRunnerKey(JobRunnerKey.of(IUMLicenseJob.class.getName())).isEmpty());
    }

    @Test
    void adminOpensEveryPageAsTheFreeVersion() throws Exception {
        // Maps each value of the page parameter to the id of the form that page must render; the
        // key is passed as the failure message because Map.ofEntries gives no fixed iteration
        // order.
        Map<String, String> formOf = Map.ofEntries(Map.entry("group", "groupForm"), Map.entry("design", "designForm"),
                Map.entry("preview", "ium-queue"), Map.entry("adv", "advForm"), Map.entry("logging", "loggingForm"),
                Map.entry("job", "jobForm"), Map.entry("sync", "syncForm"), Map.entry("watcher", "watcherForm"),
                Map.entry("saml", "samlForm"), Map.entry("kbr", "kbrForm"), Map.entry("audit", "auditForm"),
                Map.entry("sl", "sideLicenseForm"), Map.entry("user", "listForm"));
        for (Map.Entry<String, String> page : formOf.entrySet()) {
            HostFixture.Response r = host.get("/plugins/servlet/ium-admin?page=" + page.getKey(), "admin");
            assertEquals(200, r.status, page.getKey());
            assertTrue(r.body.contains("id=\"" + page.getValue() + "\""), page.getKey());
        }
        String group = host.get("/plugins/servlet/ium-admin?page=group", "admin").body;
        assertTrue(group.contains("id=\"freeVersion\""));
        // Both banner resources must be linked on the group page; on failure the whole page is
        // printed.
        assertTrue(group.contains("admin-banner-resources/ium-alert.js\"></script>") && group.contains("admin-banner-resources/ium.css\">"), group);
        assertTrue(host.get("/plugins/servlet/ium-users", "admin").body.contains("id=\"listForm\""));
        // "ena" is not an administrator and is redirected instead of served the page.
        assertEquals(302, host.get("/plugins/servlet/ium-admin", "ena").status);
    }

    @Test
    void groupAndLoggingSettingsAreSavedAndTheFreeVersionCapsTheQueues() throws Exception {
        // One token is fetched and reused for every post in this test.
        String token = token();
        // This post carries a Referer from another origin, and the servlet answers with a redirect
        // instead of handling the form.
        String saved = postAdmin(token, "http://evil.example/", "page", "group", "IUMGroupSoftware", "confluence-users",
                "IUMGroupDisableSoftware", "ium-disabled", "queueSizeSoftware", "6");
        assertTrue(saved.startsWith("302"), "foreign referer is refused");
        // The same fields with the admin page as Referer now reach validation, and a queue size of
        // 6 exceeds the free version's 5 seats.
        String refused = postAdmin(token, null, "page", "group", "IUMGroupSoftware", "confluence-users",
                "IUMGroupDisableSoftware", "ium-disabled", "queueSizeSoftware", "6");
        assertTrue(refused.contains("at most 5 seats"), refused);
        // Queue size 2 is within the cap; the posted reserved license of 7 comes back as 3 under
        // the free version.
        String ok = postAdmin(token, null, "page", "group", "IUMGroupSoftware", "confluence-users",
                "IUMGroupDisableSoftware", "ium-disabled", "queueSizeSoftware", "2", "reservedLicense", "7", "inactivityDuration", "30");
        assertTrue(ok.contains("id=\"successMessage\""), ok);
        assertEquals("ium-disabled", DAO.getIUMGroupsDisabled());
        assertEquals("3", DAO.getReservedLicense());
        // These settings hold comma-separated lists with one entry per group pair; two pairs are
        // written directly, bypassing the form's cap.
        DAO.updateIUMGroup("confluence-users,confluence-users");
        DAO.updateIUMGroupDisabled("ium-disabled,ium-waiting");
        DAO.updateQueueSize("1,1");
        DAO.updateDuration("10,20"); // one refresh value a pair
        String group = host.get("/plugins/servlet/ium-admin?page=group", "admin").body;
        // The group page renders one duration input per pair, here with the stored 10 and 20.
        assertTrue(group.contains("name=\"duration\" value=\"10\" ") && group.contains("name=\"duration\" value=\"20\" "), group);
        // After saving, the logging page shows the checkbox checked.
        assertTrue(postAdmin(token, null, "page", "logging", "logger", "on").contains("name=\"logger\" checked"));
    }

    @Test
    void waitingUserGetsASeatThroughTheQueuePagesRetry() throws Exception {
        // Resets the single-pair settings that the previous test may have replaced with two pairs;
        // a queue size of 3 leaves room for a seat.
        DAO.updateIUMGroup("confluence-users");
        DAO.updateIUMGroupDisabled("ium-disabled");
        DAO.updateQueueSize("3");
        // "disa" starts without a seat, the retry call answers the warning flag "true", and
        // afterwards the active call reports the user enabled.
        assertTrue(host.get("/rest/IUM/latest/disable/active", "disa").body.contains("\"enabled\":false"));
        assertEquals("{\"warningMessage\":\"true\"}", host.get("/rest/IUM/latest/disable/retry", "disa").body);
        assertTrue(host.get("/rest/IUM/latest/disable/active", "disa").body.contains("\"enabled\":true"));
    }

    @Test
    void samlConsumerSeatsTheUserReadByTagAndPatternAndUnsignedResponsesFailWhenSignaturesAreRequired() throws Exception {
        DAO.updateSamlMapping("saml2:NameID");
        DAO.updateSamlRegex("([^@]+)@");
        String xml = "<saml2p:Response xmlns:saml2p=\"urn:oasis:names:tc:SAML:2.0:protocol\" xmlns:saml2=\"urn:oasis:names:tc:SAML:2.0:assertion\">"
                + "<saml2:Assertion><saml2:Subject><saml2:NameID>sam@example.com</saml2:NameID></saml2:Subject></saml2:Assertion></saml2p:Response>";
        // The response is Base64-encoded as it travels in the SAMLResponse form field.
        String b64 = Base64.getEncoder().encodeToString(xml.getBytes(StandardCharsets.UTF_8));
        assertEquals("sam", SAMLHelper.getSAMLUserFromSAMLResponse(b64));
        DAO.updateIUMGroup("confluence-users");
        DAO.updateIUMGroupDisabled("ium-disabled");
        DAO.updateQueueSize("3");
        DAO.updateSamlIdp("http://127.0.0.1/idp");
        assertTrue(host.get("/rest/IUM/latest/disable/active", "sam").body.contains("\"enabled\":false"));
        // Posted with no signed-in user; the consumer answers 302, and only after that does "sam"
        // report a seat.
        HostFixture.Response consumed = host.post("/plugins/servlet/samlconsumer", null, Map.of("SAMLResponse", b64));
        assertEquals(302, consumed.status);
        assertTrue(host.get("/rest/IUM/latest/disable/active", "sam").body.contains("\"enabled\":true"));
        // With signature checking on, the same unsigned response must throw; the finally block
        // switches it off again so the shared setting does not leak into later tests.
        DAO.setValue(DAO.SAML_VALIDATE_SIGNATURE, "true");
        try {
            assertThrows(SAMLSignatureValidationException.class, () -> SAMLHelper.getSAMLUserFromSAMLResponse(b64));
        } finally {
            DAO.setValue(DAO.SAML_VALIDATE_SIGNATURE, "false");
        }
    }

    @Test
    void pageMentioningAWaitingSpaceWatcherNotifiesThemInAppAndByMail() throws Exception {
        DAO.updateIUMGroup("confluence-users");
        DAO.updateIUMGroupDisabled("ium-disabled");
        DAO.updateQueueSize("3");
        // "wanda" watches the IUM space before it exists.
        host.component(ConfluencePlatformServices.class).watch("wanda", new Space("IUM"));
        assertEquals(200, host.post("/host/confluence/space", "admin", Map.of("key", "IUM", "name", "IUM space")).status);
        // The page body mentions "wanda" through a user link in storage format.
        HostFixture.Response page = host.post("/host/confluence/page", "admin", Map.of("space", "IUM", "title", "Plan",
                "body", "<p>See <ac:link><ri:user ri:username=\"wanda\"/></ac:link></p>"));
        assertEquals(200, page.status);
        List<Map<String, Object>> outbox = host.component(Outbox.class).entries();
        // The outbox must hold an in-app notification for the user name and a mail to the user's
        // address whose body names the page; the outbox text is supplied lazily as the failure
        // message.
        assertTrue(outbox.stream().anyMatch(m -> "notification".equals(m.get("kind")) && "wanda".equals(m.get("recipient"))), outbox::toString);
        assertTrue(outbox.stream().anyMatch(m -> "mail".equals(m.get("kind")) && "wanda@example.com".equals(m.get("recipient"))
                && String.valueOf(m.get("body")).contains("Plan")), outbox::toString);
        // trashing the page mentions nobody anew
        long inApp = outbox.stream().filter(m -> "notification".equals(m.get("kind")) && "wanda".equals(m.get("recipient"))).count();
        // The page id is taken by stripping every non-digit from the creation response; the in-app
        // count for "wanda" must be unchanged after the trash call.
        assertEquals(200, host.post("/host/confluence/page/" + page.body.replaceAll("\\D", "") + "/trash", "admin", Map.of()).status);
        assertEquals(inApp, host.component(Outbox.class).entries().stream()
                .filter(m -> "notification".equals(m.get("kind")) && "wanda".equals(m.get("recipient"))).count());
    }

    private static String token() throws Exception {
        // Loads the group page through the cookie-keeping client, so the token belongs to the same
        // session as the later posts; if no hidden atl_token input is found, the test fails.
        String page = send(HttpRequest.newBuilder(uri("/plugins/servlet/ium-admin?page=group")).GET()).body();
        Matcher m = Pattern.compile("name=\"atl_token\" value=\"([^\"]+)\"").matcher(page);
        assertTrue(m.find());
        return m.group(1);
    }

    /** A form post from the admin page (or the given referer); answers the body, or "302 location". */
    private static String postAdmin(String token, String referer, String... fields) throws Exception {
        // The LinkedHashMap keeps atl_token first and the fields in the given order; fields are
        // name/value pairs read two at a time, so an odd count runs past the array.
        Map<String, String> form = new LinkedHashMap<>();
        form.put("atl_token", token);
        for (int i = 0; i < fields.length; i += 2) {
            form.put(fields[i], fields[i + 1]);
        }
        // Each name and value is URL-encoded as UTF-8 and joined with "&" into an
        // application/x-www-form-urlencoded body.
        String body = form.entrySet().stream().map(e -> URLEncoder.encode(e.getKey(), StandardCharsets.UTF_8) + "="
                + URLEncoder.encode(e.getValue(), StandardCharsets.UTF_8)).collect(Collectors.joining("&"));
        // A null referer defaults to the admin page on the host's base URL.
        HttpResponse<String> r = send(HttpRequest.newBuilder(uri("/plugins/servlet/ium-admin"))
                .header("Content-Type", "application/x-www-form-urlencoded")
                .header("Referer", referer == null ? host.baseUrl() + "/plugins/servlet/ium-admin" : referer)
                .POST(HttpRequest.BodyPublishers.ofString(body)));
        // For a 302 the result is "302 " followed by the Location header, or an empty location if
        // the header is missing; any other status returns the body.
        return r.statusCode() == 302 ? "302 " + r.headers().firstValue("Location").orElse("") : r.body();
    }

    private static HttpResponse<String> send(HttpRequest.Builder b) throws Exception {
        // Every request from this client signs in as admin by Basic authentication.
        b.header("Authorization", "Basic " + Base64.getEncoder().encodeToString("admin:admin".getBytes(StandardCharsets.UTF_8)));
        return browser.send(b.build(), HttpResponse.BodyHandlers.ofString());
    }

    private static URI uri(String path) {
        // Joins the host's base URL and the path unchanged, so the path must already be encoded.
        return URI.create(host.baseUrl() + path);
    }
}
