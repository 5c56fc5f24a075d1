/*
 * Drives the app end to end through HostFixture, which runs it in its own schema filled from a
 * seed file. The fixture replaces PluginLicenseManager with one whose licence exists only while
 * the flag licensed is set. A local HttpServer records each webhook request it gets. Before each
 * test the licence is off, the record is empty and all webhooks are deleted. The tests then use
 * the admin pages, the testing receiver, content changes on the host, the side licence and the
 * menu web-items.
 */
package de.landevex.apps.confluence.webhookgen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.entity.LicenseError;
import com.atlassian.upm.api.license.entity.PluginLicense;
import com.atlassian.upm.api.util.Option;
import com.google.gson.Gson;
import com.sun.net.httpserver.HttpServer;

import de.landevex.apps.confluence.webhookgen.ao.AoService;
import de.landevex.apps.confluence.webhookgen.ao.MyEvents;
import de.landevex.apps.confluence.webhookgen.conditions.ConditionEvaluatorWebHookImpl;
import de.landevex.apps.confluence.webhookgen.side.LicenseData;
import de.landevex.apps.confluence.webhookgen.side.VerifyMessage;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import standin.host.HostFixture;
import standin.host.HostFixture.Response;

/** The part's jobs through the stand-in host: pages, test receiver, sending on content events, side licence, web-items. */
class WebHookHostTest {
    private static final String ADMIN = "/plugins/servlet/webhookgen";
    /** The Marketplace licence, switched by the tests (test code only). */
    private static volatile boolean licensed;
    private static HostFixture host;
    private static HttpServer receiver;
    /**
     * The receiver's handler thread fills this list while the test thread reads it, hence a
     * thread-safe list.
     */
    private static final List<String> received = new CopyOnWriteArrayList<>();

    @BeforeAll
    static void start() throws Exception {
        // The licence itself is always valid and error-free; only its presence varies, as decided
        // below.
        PluginLicense licence = new PluginLicense() {
            public Option<LicenseError> getError() {
                return Option.none();
            }

            public boolean isValid() {
                return true;
            }
        };
        PluginLicenseManager licenceManager = new PluginLicenseManager() {
            public Option<PluginLicense> getLicense() {
                return licensed ? Option.some(licence) : Option.none();
            }

            public String getPluginKey() {
                return "de.landevex.apps.confluence.webhook.WebHook";
            }
        };
        // own schema per run, so runs in parallel working copies don't meet
        host = HostFixture.schema("webhookgen_test_" + ProcessHandle.current().pid()).seed("classpath:webhookgen-seed.json")
                .replace(PluginLicenseManager.class, licenceManager).start();
        // Port 0 lets the system pick a free port, which the event test reads back; backlog 0 uses
        // the system default.
        receiver = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        receiver.createContext("/", ex -> {
            // Each request is recorded as "path authorization body", where a missing header shows
            // as "null". The answer is 200 with length -1, meaning no response body.
            received.add(ex.getRequestURI().getPath() + " " + ex.getRequestHeaders().getFirst("Authorization") + " "
                    + new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            ex.sendResponseHeaders(200, -1);
            ex.close();
        });
        receiver.start();
    }

    @AfterAll
    static void stop() throws Exception {
        receiver.stop(0);
        host.host().getDatabase().jdbc().execute("DROP SCHEMA IF EXISTS " + host.host().getDatabase().getSchema() + " CASCADE");
        host.close();
    }

    @BeforeEach
    void reset() {
        licensed = false;
        received.clear();
        AoService ao = host.component(AoService.class);
        // IDs are collected into a list before deleting, so delete never runs while all() is being
        // streamed.
        ao.all().stream().map(w -> String.valueOf(w.getID())).toList().forEach(ao::delete);
    }

    /**
     * Map.of is immutable, hence the copy into a HashMap. enabled is set to "on" only when true,
     * like a ticked checkbox, so leaving it out saves the webhook disabled.
     */
    private static Map<String, String> form(String id, String name, String spaces, String events, boolean enabled) {
        Map<String, String> form = new java.util.HashMap<>(Map.of("id", id, "name", name, "description", "about " + name,
                "payload", "$message.title", "url", "http://127.0.0.1:9/x", "spacekeys", spaces, "authname", "bob", "authpass", "pw",
                "events", events));
        if (enabled) {
            form.put("enabled", "on");
        }
        return form;
    }

    private static String idOf(Response saved) {
        // A save answers with a redirect to the list ending in ?id=N, and N is taken from that
        // Location header.
        Matcher m = Pattern.compile("webhookgen\\?id=(\\d+)$").matcher(saved.header("location"));
        assertTrue(m.find(), saved.header("location"));
        return m.group(1);
    }

    @Test
    void listShowsStoredWebhooksAndMarksOne() throws Exception {
        String first = idOf(host.post(ADMIN + "/edit", "anna", form("-1", "first", "", "0", true)));
        String second = idOf(host.post(ADMIN + "/edit", "anna", form("-1", "second", "DS", "5", false)));
        // The list marks the row named by ?id as selected. It shows the unlicensed notice because
        // licensed is false, and a request without a user gets 302.
        Response list = host.get(ADMIN + "?id=" + second, "anna");
        assertTrue(list.body.contains("<tr id=\"webhook-" + first + "\">"), list.body);
        assertTrue(list.body.contains("<tr id=\"webhook-" + second + "\" class=\"selected\">"), list.body);
        assertTrue(list.body.contains("id=\"unlicensed\""));
        assertEquals(302, host.get(ADMIN, null).status);
    }

    @Test
    void createAndEditWebhook() throws Exception {
        Response form = host.get(ADMIN + "/edit?id=-1", "anna");
        assertTrue(form.body.contains(host.baseUrl() + "/plugins/servlet/webhookgen/testing"));
        assertTrue(form.body.contains("$message.titleLink"), "demo payload shown");
        String id = idOf(host.post(ADMIN + "/edit", "anna", form("-1", "hook", "DS", "5", true)));

        Map<String, String> changed = form(id, "hook2", "DS,OTHER", "7", false);
        changed.put("payload", "changed $message.action");
        // Saving an existing ID redirects back to the list with that ID, and the stored user
        // becomes the user who saved last.
        assertEquals(ADMIN + "?id=" + id, host.post(ADMIN + "/edit", "admin", changed).header("location").replace(host.baseUrl(), ""));
        Response edit = host.get(ADMIN + "/edit?id=" + id, "anna");
        assertTrue(edit.body.contains("value=\"hook2\"") && edit.body.contains("value=\"DS,OTHER\"") && edit.body.contains("changed $message.action"));
        // The form ticks the submitted events value 7 and no longer 5; with enabled left out, the
        // webhook is stored disabled.
        assertTrue(edit.body.contains("value=\"7\" checked") && !edit.body.contains("value=\"5\" checked"));
        assertFalse(host.component(AoService.class).getById(id).getEnabled());
        assertEquals("admin", host.component(AoService.class).getById(id).getUser());
    }

    @Test
    void deleteAfterConfirmation() throws Exception {
        String id = idOf(host.post(ADMIN + "/edit", "anna", form("-1", "doomed", "", "0", true)));
        // GET only asks for confirmation; the POST deletes the webhook and redirects to the list.
        assertTrue(host.get(ADMIN + "/delete?id=" + id, "anna").body.contains("Delete webhook " + id + "?"));
        Response deleted = host.post(ADMIN + "/delete", "anna", Map.of("id", id));
        assertEquals(host.baseUrl() + ADMIN, deleted.header("location"));
        assertNull(host.component(AoService.class).getById(id));
    }

    @Test
    void testReceiverKeepsLastBody() throws Exception {
        // The testing receiver accepts a POST without a user and redirects. A signed-in GET shows
        // the last body HTML-escaped in a pre block, and a GET without a user is sent to
        // login.jsp.
        assertEquals(302, host.send("POST", ADMIN + "/testing", null, "application/json", "{\"a\":\"<b>\"}").status);
        assertTrue(host.get(ADMIN + "/testing", "anna").body.contains("<pre>{&quot;a&quot;:&quot;&lt;b&gt;&quot;}</pre>"));
        assertTrue(host.get(ADMIN + "/testing", null).header("location").contains("/login.jsp"));
    }

    @Test
    void contentEventsSendToMatchingEnabledWebhooks() throws Exception {
        AoService ao = host.component(AoService.class);
        String url = "http://127.0.0.1:" + receiver.getAddress().getPort();
        // These page bits, together with blog removal and comment update, make webhook a select
        // four events in space DS with Basic authentication.
        long pageCreateUpdate = 1L << MyEvents.PageCreateEvent.ordinal() | 1L << MyEvents.PageUpdateEvent.ordinal();
        long blogRemove = 1L << MyEvents.BlogPostRemoveEvent.ordinal();
        ao.add("-1", "a", "", "DS", "$message.action|$message.title|$message.space|$message.actor|$message.diff",
                url + "/a", pageCreateUpdate | blogRemove | 1L << MyEvents.CommentUpdateEvent.ordinal(), "", "pw", "bob", true, false, "admin");
        // Each of the next three fails one check of matches: disabled, another space key, and an
        // event never raised here. The last webhook posts to the host's testing receiver on page
        // create.
        ao.add("-1", "disabled", "", "", "x", url + "/b", pageCreateUpdate, "", "", "", false, false, "admin");
        ao.add("-1", "other-space", "", "OTHER", "x", url + "/c", pageCreateUpdate, "", "", "", true, false, "admin");
        ao.add("-1", "other-event", "", "", "x", url + "/d", 1L << MyEvents.PageRemoveEvent.ordinal(), "", "", "", true, false, "admin");
        ao.add("-1", "receiver", "", "", "{\"page\":\"$message.title\"}", host.baseUrl() + ADMIN + "/testing",
                1L << MyEvents.PageCreateEvent.ordinal(), "", "", "", true, false, "admin");

        // This page is made while unlicensed, so nothing fires even though webhook a would match.
        String page = host.post("/host/confluence/page", "anna", Map.of("space", "DS", "title", "Unlicensed", "body", "x")).body;
        assertTrue(page.startsWith("{\"id\":"), page);
        assertTrue(received.isEmpty(), "unlicensed: nothing is sent");

        licensed = true;
        // The host answers {"id":N}, and stripping every non-digit leaves the ID.
        String id = host.post("/host/confluence/page", "anna", Map.of("space", "DS", "title", "Plan", "body", "one")).body.replaceAll("\\D", "");
        // The update by admin adds a line, which yields the diff "@@ -2,0 +2,1 @@" with "+two" and
        // admin as actor.
        host.post("/host/confluence/page/" + id, "admin", Map.of("body", "one\ntwo"));
        // The blog post lives in space "ds", which a's key DS still matches because keys compare
        // without case. a does not select blog creation, so only the removal reaches it.
        String blog = host.post("/host/confluence/page", "anna", Map.of("space", "ds", "title", "News", "type", "blogpost")).body.replaceAll("\\D", "");
        host.post("/host/confluence/page/" + blog + "/remove", "anna", Map.of());
        // a does not select comment creation, so only the comment update is sent, titled with the
        // page title Plan.
        String comment = host.post("/host/confluence/page/" + id + "/comment", "anna", Map.of("body", "ok")).body.replaceAll("\\D", "");
        host.post("/host/confluence/page/" + id + "/comment/" + comment, "admin", Map.of("body", "ok!"));
        String basic = "Basic " + java.util.Base64.getEncoder().encodeToString("bob:pw".getBytes(StandardCharsets.UTF_8));
        // Exactly four requests arrive, in event order, all for webhook a; the receiver webhook
        // posted to the host instead.
        assertEquals(List.of("/a " + basic + " created|Plan|Demo Space|anna|",
                "/a " + basic + " updated|Plan|Demo Space|admin|--- before\n+++ after\n@@ -2,0 +2,1 @@\n+two",
                "/a " + basic + " removed|News|Demo Space|anna|", "/a " + basic + " updated|Plan|Demo Space|admin|--- before\n+++ after\n@@ -1,1 +1,1 @@\n-ok\n+ok!"), received);
        assertTrue(host.get(ADMIN + "/testing", "anna").body.contains("{&quot;page&quot;:&quot;Plan&quot;}"));
    }

    @Test
    void sideLicenceStoredClearedAndReported() throws Exception {
        // The text has two parts joined by "$$"; the test only stores it and echoes it back.
        String text = "eyJ1c2VycyI6MTB9$$c2lnbmF0dXJl";
        Response stored = host.post(ADMIN + "?sl", "admin", Map.of("sideLicense", text));
        assertTrue(stored.body.contains(">" + text + "</textarea>"), stored.body);
        String key = "WEBHOOKGENde.landevex.apps.confluence.webhookgen.ao.ConfigResource$ConfigData.sideLicense";
        assertEquals(text, host.component(PluginSettingsFactory.class).createGlobalSettings().get(key));
        Response status = host.get("/rest/webhookgen/1.0/sidelicense", "admin");
        // The REST status reports LICENSE_MISSING for this stored text.
        assertTrue(status.body.contains("\"licenseStatus\":\"LICENSE_MISSING\""), status.body);

        host.post(ADMIN + "?sl", "admin", Map.of("sideLicense", ""));
        // Clearing may leave null or "". String.valueOf turns null into "null", which the replace
        // removes, so both cases pass.
        assertEquals("", String.valueOf(host.component(PluginSettingsFactory.class).createGlobalSettings().get(key)).replace("null", ""));
        assertTrue(host.get(ADMIN + "?sl", "admin").body.contains("rows=\"8\" cols=\"80\"></textarea>"));
    }

    @Test
    void sideLicenceRejections() {
        String server = "BWHK-1234-5678-9ABC";
        String app = "de.landevex.apps.confluence.webhook.WebHook";
        // The cases cover a past due date, a different app key and a different server ID. A null
        // server ID yields the server ID result even with an empty app key, and a users value of 1
        // yields LICESE_USERS_LIMIT.
        assertEquals(VerifyMessage.License_Result.LICENSE_EXPIRED, status("2020-01-01T00:00:00Z", app, server, 100, server));
        assertEquals(VerifyMessage.License_Result.LICENSE_WRONG_APPKEY, status("2099-01-01T00:00:00Z", "other", server, 100, server));
        assertEquals(VerifyMessage.License_Result.LICENSE_WRONG_SERVERID, status("2099-01-01T00:00:00Z", app, "BXXX", 100, server));
        assertEquals(VerifyMessage.License_Result.LICENSE_WRONG_SERVERID, status("2099-01-01T00:00:00Z", "", "", 100, null));
        assertEquals(VerifyMessage.License_Result.LICESE_USERS_LIMIT, status("2099-01-01T00:00:00Z", "", "", 1, server));
        assertEquals(server, ConditionEvaluatorWebHookImpl.getOurServerID());
    }

    private static VerifyMessage.License_Result status(String due, String app, String sid, int users, String server) {
        // The JSON is built by concatenation, so the values must not contain quotes.
        LicenseData data = new Gson().fromJson("{\"dueDate\":\"" + due + "\",\"appKey\":\"" + app + "\",\"sid\":\"" + sid
                + "\",\"users\":" + users + "}", LicenseData.class);
        return VerifyMessage.getLicenseStatus(data, server);
    }

    @Test
    void conditionsDecideWebItems() throws Exception {
        // Unlicensed and without a side licence, the menu shows the admin and unlicensed links but
        // neither side licence link.
        String menu = host.get("/plugins/menu", "admin").body;
        assertTrue(menu.contains("id=\"webhookgen-admin-link\"") && menu.contains("id=\"webhookgen-unlicensed-link\""));
        assertFalse(menu.contains("id=\"webhookgen-sidelicense-link\"") || menu.contains("id=\"webhookgen-sidelicense-wrong-link\""));

        // With the side licence text "not-a-licence" and a licence present, only the
        // wrong-side-licence link of the three shows.
        host.post(ADMIN + "?sl", "admin", Map.of("sideLicense", "not-a-licence"));
        licensed = true;
        menu = host.get("/plugins/menu", "admin").body;
        assertTrue(menu.contains("id=\"webhookgen-sidelicense-wrong-link\""));
        assertFalse(menu.contains("id=\"webhookgen-unlicensed-link\"") || menu.contains("id=\"webhookgen-sidelicense-link\""));
        // Clears the side licence again, since plugin settings, unlike the flag licensed, are not
        // reset before each test.
        host.post(ADMIN + "?sl", "admin", Map.of("sideLicense", ""));
    }
}
