/*
 * Runs each log viewer feature through an embedded host, on access logs written under a temporary
 * home. Before all tests it writes two dated access logs, a non-log file and an "old" subfolder,
 * starts the host with that home and its own schema, and stores the other add-on's disable groups.
 * Tests act as admin or as the plain user "ben" through Session, which keeps cookies and
 * optionally sends Basic credentials. analyse() posts the files, then polls until the background
 * analysis reports completion and results.csv exists, which later status, CSV and chart checks
 * depend on. Saved regexes and session statistics are cleared in finally blocks so tests sharing
 * the host start from the built-in pattern.
 */
package de.landevex.apps.confluence.logViewer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atlassian.confluence.event.events.security.LogoutEvent;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.opensymphony.xwork2.ActionContext;

import de.landevex.apps.confluence.logViewer.log.LogStats;
import de.landevex.apps.confluence.logViewer.utils.UtilLogStats;

import java.lang.reflect.Proxy;

import java.net.CookieManager;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.struts2.ServletActionContext;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import standin.host.HostFixture;

/** Each job of the part through the stand-in host, on access logs written under the host's home. */
class LogViewerHostTest {
	/**
	 * The viewer's two servlets and the base of its REST resources.
	 */
	private static final String MAIN = "/plugins/servlet/logviewer/main";
	private static final String FILE = "/plugins/servlet/logviewer/file";
	private static final String REST = "/rest/logviewer/1.0";
	private static HostFixture host;
	private static Path home;
	private static Path logs;

	@BeforeAll
	static void start() throws Exception {
		// The "old" subfolder lets the listing and filter checks see a folder entry shown as
		// "old/".
		home = Files.createTempDirectory("logviewer-home");
		logs = Files.createDirectories(home.resolve("logs"));
		Files.createDirectories(logs.resolve("old"));
		// Shared request part of every line: quoted request line, status, byte count and a final
		// number; only the address, user and timestamp vary.
		String req = "\"GET /display/DS/Home HTTP/1.1\" 200 512 11";
		// Six access lines, one of them with "-" as user, plus one line that is not an access line
		// at all; the analysis test expects five matched rows from this file.
		Files.writeString(logs.resolve("access_log.2025-03-01.log"), String.join("\n",
				"127.0.0.1 anna [01/Mar/2025:09:05:11 +0000] " + req, "127.0.0.1 anna [01/Mar/2025:09:45:00 +0000] " + req,
				"127.0.0.1 ben [01/Mar/2025:09:10:00 +0000] " + req, "127.0.0.1 - [01/Mar/2025:09:12:00 +0000] " + req,
				"127.0.0.1 carl [01/Mar/2025:09:20:00 +0000] " + req, "127.0.0.1 ben [01/Mar/2025:10:01:00 +0000] " + req,
				"no access log line"));
		// Two lines on another day, used for per-file counts and for the CSV's last row.
		Files.writeString(logs.resolve("access_log.2025-03-02.log"), String.join("\n",
				"127.0.0.1 dora [02/Mar/2025:14:30:00 +0000] " + req, "127.0.0.1 ben [02/Mar/2025:14:31:00 +0000] " + req));
		// Not a *.log name, so the filter check can see it disappear.
		Files.writeString(logs.resolve("catalina.out"), "not a log");
		// own schema per run, so runs in parallel working copies don't meet
		host = HostFixture.schema("logviewer_test_" + ProcessHandle.current().pid()).seed("classpath:logviewer-seed.json").setting("home", home.toString()).start();
		// 002's disable groups, as 002 stores them: spaces around names are allowed
		host.component(PluginSettingsFactory.class).createGlobalSettings().put("IUM4Confluence.IUMGroupDIS", "nobody, ium-disabled");
	}

	/**
	 * Dropped through the host's own database connection, so this runs before close().
	 */
	@AfterAll
	static void stop() throws Exception {
		host.host().getDatabase().jdbc().execute("DROP SCHEMA IF EXISTS " + host.host().getDatabase().getSchema() + " CASCADE");
		host.close();
	}

	@Test
	void adminBrowsesTheLogFolderAndSavesSettings() throws Exception {
		Session admin = new Session("admin", "admin");
		// The listing for the logs folder shows both logs, the non-log file and the subfolder.
		String page = admin.get(MAIN + "?action=goto&logDir=" + enc(logs.toString())).body();
		assertTrue(page.contains("access_log.2025-03-01.log") && page.contains("catalina.out") && page.contains("old/"), page);
		// A relative "../etc" is not followed: the heading still shows the logs folder. The parent
		// action then moves up to the home folder.
		assertTrue(admin.get(MAIN + "?action=goto&logDir=" + enc("../etc")).body().contains("<h2>" + logs + "</h2>"));
		assertTrue(admin.get(MAIN + "?action=parent").body().contains("<h2>" + home + "</h2>"));
		// The current folder is kept per session, so after the parent action the folder is set
		// back to logs before filtering.
		admin.post(MAIN, Map.of("action", "goto", "logDir", logs.toString()));
		// "*.log" hides catalina.out but still lists the subfolder.
		page = admin.post(MAIN, Map.of("action", "filter", "fileFilter", "*.log")).body();
		assertTrue(page.contains("access_log.2025-03-02.log") && page.contains("old/") && !page.contains("catalina.out"), page);
		// The saved regex is echoed into the form with its angle brackets HTML-escaped.
		page = admin.post(MAIN, Map.of("action", "Save Settings", "logDir", logs.toString(), "regEx", "^(?<name>x)$")).body();
		assertTrue(page.contains("value=\"^(?&lt;name&gt;x)$\""), page);
		// Removes the saved regex directly from the settings so later analyses use the built-in
		// pattern.
		host.component(PluginSettingsFactory.class).createGlobalSettings().remove("de.landevex.apps.confluence.LogViewer.regEx");
		// A non-admin is redirected away from the main page.
		assertEquals(302, new Session("ben", "ben").get(MAIN).statusCode());
	}

	@Test
	void viewsAndDownloadsALogFile() throws Exception {
		Session admin = new Session("admin", "admin");
		String name = logs.resolve("access_log.2025-03-02.log").toString();
		// The viewer page carries the full file path in its data-name attribute.
		assertTrue(admin.get(FILE + "?action=showLog&name=" + enc(name)).body().contains("data-name=\"" + name + "\""));
		// The download is offered as an attachment named by the file name alone, and both the
		// servlet and the REST download return the file's exact contents.
		HttpResponse<String> download = admin.get(FILE + "?action=downloadBackup&name=" + enc(name));
		assertEquals("attachment; filename=access_log.2025-03-02.log", download.headers().firstValue("Content-Disposition").orElse(""));
		assertEquals(Files.readString(Path.of(name)), download.body());
		assertEquals(Files.readString(Path.of(name)), admin.get(REST + "/download?fileName=" + enc(name)).body());
	}

	@Test
	void restResourcesAnswerOnlyAdmins() throws Exception {
		// Each of the four REST resources answers a non-admin with 403.
		Session ben = new Session("ben", "ben");
		assertEquals(403, ben.get(REST + "/download?fileName=" + enc(logs.resolve("access_log.2025-03-02.log").toString())).statusCode());
		assertEquals(403, ben.get(REST + "/status/nodes").statusCode());
		assertEquals(403, ben.get(REST + "/charts").statusCode());
		assertEquals(403, ben.get(REST + "/test/node").statusCode());
	}

	@Test
	void analysesFilesIntoSessionRowsAndChartsAndResets() throws Exception {
		Session admin = new Session("admin", "admin");
		// no regex saved: the first built-in pattern is used
		String analysed = analyse(admin, "access_log.2025-03-01.log", "access_log.2025-03-02.log");
		// Five of the first file's lines match the built-in pattern.
		assertTrue(analysed.contains("access_log.2025-03-01.log have been added! (row matched=5)"), analysed);
		// Compared as JSON trees, so key order and spacing do not matter: one completed node, with
		// per-file results keyed by full path, 4 for the first file and 2 for the second.
		assertEquals(json("{\"nodes\":1,\"completed\":1,\"results\":{\"" + logs.resolve("access_log.2025-03-01.log") + "\":4,\""
				+ logs.resolve("access_log.2025-03-02.log") + "\":2}}"), json(admin.get(REST + "/status/nodes").body()));
		// Results are a CSV with a date,time,user header and one row per matched line, starting
		// with the first file's first line.
		String csv = admin.post(FILE, Map.of("action", "results")).body();
		assertTrue(csv.startsWith("date,time,user\n01/Mar/2025,09:05:11,anna\n") && csv.contains("02/Mar/2025,14:31:00,ben"), csv);
		// After reset only the header remains.
		admin.post(FILE, Map.of("action", "reset"));
		assertEquals("date,time,user\n", admin.post(FILE, Map.of("action", "results")).body());
	}

	@Test
	void regexWithAnExtraUnnamedGroupAndNoPathStillCountsRows() throws Exception {
		Session admin = new Session("admin", "admin");
		// This pattern adds a leading unnamed group and has no path group, yet both lines of the
		// second file still count.
		admin.post(MAIN, Map.of("action", "Save Settings", "logDir", logs.toString(),
				"regEx", "^(\\S+)\\s(?<name>\\S+)\\s\\[(?<date>\\d{2}/\\w{3}/\\d{4}):(?<time>\\d{2}:\\d{2}:\\d{2}) \\+0000\\].*$"));
		try {
			assertTrue(analyse(admin, "access_log.2025-03-02.log").contains("(row matched=2)"));
			assertEquals(2, json(admin.get(REST + "/status/nodes").body()).get("results").get(logs.resolve("access_log.2025-03-02.log").toString()).asInt());
		} finally {
			// Runs even if an assertion fails, so the saved regex and the session's rows do not
			// reach other tests.
			host.component(PluginSettingsFactory.class).createGlobalSettings().remove("de.landevex.apps.confluence.LogViewer.regEx");
			admin.post(FILE, Map.of("action", "reset"));
		}
	}

	@Test
	void analysedFileNameIsShownAsText() throws Exception {
		Session admin = new Session("admin", "admin");
		// A copy whose name contains "&" checks that the confirmation escapes it as "&amp;".
		Path file = Files.copy(logs.resolve("access_log.2025-03-02.log"), logs.resolve("R&D.log"));
		try {
			assertTrue(analyse(admin, "R&D.log").contains("R&amp;D.log have been added!"));
		} finally {
			Files.delete(file);
			admin.post(FILE, Map.of("action", "reset"));
		}
	}

	@Test
	void chartsGiveDistinctUsersPerDateAndHour() throws Exception {
		Session admin = new Session("admin", "admin");
		// Both files are analysed, then the charts call is repeated every 50 ms, up to 100 times,
		// about 5 seconds, while its data is still empty.
		analyse(admin, "access_log.2025-03-01.log", "access_log.2025-03-02.log");
		JsonNode charts = json(admin.get(REST + "/charts").body());
		// the combined results are named only after results.csv is written: wait for them
		for (int i = 0; i < 100 && charts.get("data").isEmpty(); i++) {
			Thread.sleep(50);
			charts = json(admin.get(REST + "/charts").body());
		}
		// 09h: anna (account "Anna") and ben; carl cannot use Confluence; dora counts as a disable-group member
		assertEquals("{\"01/Mar/2025\":{\"9\":{\"role1Count\":2,\"role2Count\":0},\"10\":{\"role1Count\":1,\"role2Count\":0}},"
				+ "\"02/Mar/2025\":{\"14\":{\"role1Count\":2,\"role2Count\":0}}}", charts.get("data").toString());
		// The charts answer also carries the access label "Confluence access".
		assertEquals("Confluence access", charts.get("onlyAccess").asText());

		// Starts a pivot job and polls its status every 50 ms, up to 100 times, until the state is
		// DONE.
		String jobId = json(admin.get(REST + "/charts/start").body()).get("jobId").asText();
		JsonNode job = json(admin.get(REST + "/charts/status?jobId=" + jobId).body());
		for (int i = 0; i < 100 && !"DONE".equals(job.get("state").asText()); i++) {
			Thread.sleep(50);
			job = json(admin.get(REST + "/charts/status?jobId=" + jobId).body());
		}
		// One row per date and hour, with ISO dates and the hour as a number.
		assertEquals("[{\"date\":\"2025-03-01\",\"hour\":9,\"confluenceUsers\":2,\"singleRole\":2},"
				+ "{\"date\":\"2025-03-01\",\"hour\":10,\"confluenceUsers\":1,\"singleRole\":1},"
				+ "{\"date\":\"2025-03-02\",\"hour\":14,\"confluenceUsers\":2,\"singleRole\":2}]", job.get("result").toString());
		// Cleanup removes the job once: it answers true, later status calls get 404, and a second
		// cleanup answers false.
		assertEquals("true", admin.get(REST + "/charts/cleanup?jobId=" + jobId).body());
		assertEquals(404, admin.get(REST + "/charts/status?jobId=" + jobId).statusCode());
		assertEquals("false", admin.get(REST + "/charts/cleanup?jobId=" + jobId).body());
		// The charts page loads the chart script.
		assertTrue(admin.get(FILE + "?action=charts").body().contains("logviewer-charts.js"));
	}

	@Test
	void clusterTestResourcesAnswer() throws Exception {
		Session admin = new Session("admin", "admin");
		// The file lives directly in the home folder; a name reaching outside it with "../"
		// answers 500.
		Files.writeString(home.resolve("hello.txt"), "hello");
		assertEquals("hello", admin.get(REST + "/test/fn?filename=hello.txt").body());
		assertEquals(500, admin.get(REST + "/test/fn?filename=" + enc("../hello.txt")).statusCode());
		// The node resource answers an object keyed by node name, here "node1".
		assertEquals("node1", json(admin.get(REST + "/test/node").body()).get("node1").get("AnonymizedNodeIdentifier").asText());
		// The message resource returns the message unchanged.
		assertEquals("ping", admin.get(REST + "/test/msg?message=ping").body());
	}

	@Test
	void regexTesterMarksMatchesAndReportsBadPatterns() throws Exception {
		Session admin = new Session("admin", "admin");
		// Only the admin gets the tester form; "ben" is redirected.
		assertTrue(admin.get("/admin/logviewer/regextester.action").body().contains("name=\"regexPattern\""));
		// Lines are split on both CRLF and LF; each row shows the line, whether it matched and
		// each group in brackets, with the unmatched optional group shown as "[]".
		String page = admin.post("/admin/logviewer/testregex.action", Map.of("regexPattern", "^(?<name>\\w+) (?<n>\\d+)?x$",
				"logLines", "anna 12x\r\n\r\nben x\nno match")).body();
		assertTrue(page.contains("<td>anna 12x</td>\n        <td>yes</td>\n        <td>[anna] [12] </td>"), page);
		assertTrue(page.contains("<td>ben x</td>\n        <td>yes</td>\n        <td>[ben] [] </td>"), page);
		assertTrue(page.contains("<td>no match</td>\n        <td>no</td>"), page);
		// An uncompilable pattern shows the compile error text instead of a results table.
		page = admin.post("/admin/logviewer/testregex.action", Map.of("regexPattern", "(open", "logLines", "x")).body();
		assertTrue(page.contains("Invalid regex pattern: Unclosed group"), page);
		assertEquals(302, new Session("ben", "ben").get("/admin/logviewer/regextester.action").statusCode());
	}

	@Test
	void logoutClearsTheSessionStatistics() throws Exception {
		// No Basic credentials: the session signs in through the login form, so the logout below
		// ends a real session cookie.
		Session admin = new Session(null, null);
		admin.postRaw("/login.jsp", "os_username=admin&os_password=admin");
		analyse(admin, "access_log.2025-03-02.log");
		assertTrue(admin.post(FILE, Map.of("action", "results")).body().contains("dora"));
		// After logging out and back in, the new session has no rows.
		admin.get("/logout");
		admin.postRaw("/login.jsp", "os_username=admin&os_password=admin");
		assertEquals("date,time,user\n", admin.post(FILE, Map.of("action", "results")).body());

		// the listener itself: the logout event removes the statistics from the request's session
		Map<Object, Object> attributes = new HashMap<>(Map.of(UtilLogStats.LOG_STATS, new LogStats()));
		HttpSession session = proxy(HttpSession.class, (m, a) -> "setAttribute".equals(m) && a[1] == null ? attributes.remove(a[0]) : null);
		// Puts a request whose getSession returns the proxied session into the action context,
		// where the logout listener reads the current request.
		ServletActionContext.setRequest(proxy(HttpServletRequest.class, (m, a) -> "getSession".equals(m) ? session : null));
		try {
			host.component(EventPublisher.class).publish(new LogoutEvent(this, "admin", session));
		} finally {
			// Clears this thread's action context so the proxy request does not stay visible to
			// later tests on the same thread.
			ActionContext.setContext(null);
		}
		assertTrue(attributes.isEmpty());
	}

	private static <T> T proxy(Class<T> type, java.util.function.BiFunction<String, Object[], Object> answer) {
		// Builds a dynamic proxy that passes each call's method name and arguments to answer and
		// returns whatever answer returns.
		return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (p, m, a) -> answer.apply(m.getName(), a)));
	}

	private static String enc(String s) {
		// Encodes query and form values as UTF-8.
		return URLEncoder.encode(s, StandardCharsets.UTF_8);
	}

	private static JsonNode json(String s) throws Exception {
		// Parses JSON answers into trees so they are compared structurally.
		return new ObjectMapper().readTree(s);
	}

	/** Posts the analyse action for the files and waits until the background analysis has combined its results. */
	private static String analyse(Session session, String... files) throws Exception {
		// One fn parameter per file, each resolved under the logs folder and URL-encoded.
		String body = "action=analyse" + java.util.Arrays.stream(files).map(f -> "&fn=" + enc(logs.resolve(f).toString())).collect(Collectors.joining());
		String page = session.postRaw(FILE, body).body();
		// Polls every 25 ms, up to 200 times, about 5 seconds; it returns only when the nodes
		// status reports completed and results.csv exists under logViewer in the home, otherwise
		// the test fails with an AssertionError.
		for (int i = 0; i < 200; i++) {
			JsonNode status = json(session.get(REST + "/status/nodes").body());
			if (status.get("completed").asInt() == 1 && Files.exists(home.resolve("logViewer/results.csv"))) {
				return page;
			}
			Thread.sleep(25);
		}
		throw new AssertionError("analysis did not finish");
	}

	/** A browser-like client: keeps the session cookie, signs in by Basic when given a user. */
	private static final class Session {
		/**
		 * Each Session has its own cookie jar, so sessions do not share a login; the client's
		 * default policy does not follow redirects, which lets tests see 302 answers.
		 */
		private final HttpClient client = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
		private final String auth;

		Session(String user, String password) {
			// A null user sends no Authorization header at all.
			auth = user == null ? null : "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
		}

		HttpResponse<String> get(String path) throws Exception {
			return client.send(request(path).GET().build(), HttpResponse.BodyHandlers.ofString());
		}

		HttpResponse<String> post(String path, Map<String, String> form) throws Exception {
			// Encodes each name and value as UTF-8 and joins them with "&"; Map.of fixes no field
			// order.
			return postRaw(path, form.entrySet().stream().map(e -> enc(e.getKey()) + "=" + enc(e.getValue())).collect(Collectors.joining("&")));
		}

		HttpResponse<String> postRaw(String path, String body) throws Exception {
			return client.send(request(path).header("Content-Type", "application/x-www-form-urlencoded")
					.POST(HttpRequest.BodyPublishers.ofString(body)).build(), HttpResponse.BodyHandlers.ofString());
		}

		private HttpRequest.Builder request(String path) {
			HttpRequest.Builder b = HttpRequest.newBuilder(URI.create(host.baseUrl() + path));
			// The Basic header is added only when the session was given a user.
			return auth == null ? b : b.header("Authorization", auth);
		}
	}
}
