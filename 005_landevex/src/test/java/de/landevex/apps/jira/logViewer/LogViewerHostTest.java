/*
 * Runs the log viewer on a HostFixture host against a temporary home directory. The home holds an
 * access log, an unrelated file, an archive folder and an export folder with a backup. Tests drive
 * the main and log servlets, the regex tester and the status REST resource over HTTP as admin,
 * manager and user, and also call LogsAnalyser directly. Settings, disable groups and analyser
 * state are cleared before each test. Merged analysis results appear in the background, so tests
 * poll the DAO through awaitMerged.
 */
package de.landevex.apps.jira.logViewer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;

import de.landevex.apps.jira.logViewer.config.DAO;
import de.landevex.apps.jira.logViewer.listener.IUMClusterAnalyzer;
import de.landevex.apps.jira.logViewer.log.LogStat;
import de.landevex.apps.jira.logViewer.log.LogStats;
import de.landevex.apps.jira.logViewer.servlet.LogsAnalyser;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import standin.host.HostFixture;
import standin.host.HostFixture.Response;

/** The log viewer on the stand-in host, over access logs written under the host's home. */
class LogViewerHostTest {
    /**
     * Settings and folder browsing page.
     */
    static final String MAIN = "/plugins/servlet/logviewer/main";
    /**
     * File actions: ShowLog, DownloadBackup, Analyse, getResults and ResetAnalyser.
     */
    static final String FILES = "/plugins/servlet/logviewer/log";
    static final String LOG = "access_log.2026-12-11.txt";
    /**
     * Global plugin setting holding the comma-separated disable groups read by LogsAnalyser.
     */
    static final String DISABLE_GROUPS = "de.landevex.jira.addons.usermanager.IUMGroupDIS";
    /**
     * Eight lines: three from one user across two hours, one with user "-", one URL-encoded name,
     * two more users and one line that fits no regex. The first line carries &, < and > to test
     * HTML escaping.
     */
    static final String LINES = String.join("\n",
            "127.0.0.1 512x1x1 user [11/Dec/2026:09:15:00 +0100] \"GET /browse/SP-1?a=1&b=<2> HTTP/1.1\" 200 123 5 \"-\" \"curl\"",
            "127.0.0.1 513x1x1 user [11/Dec/2026:09:59:59 +0100] \"GET /browse/SP-2 HTTP/1.1\" 200 123 5 \"-\" \"curl\"",
            "127.0.0.1 514x1x1 user [11/Dec/2026:10:01:00 +0100] \"GET /browse/SP-3 HTTP/1.1\" 200 123 5 \"-\" \"curl\"",
            "127.0.0.1 515x1x1 - [11/Dec/2026:10:02:00 +0100] \"GET /status HTTP/1.1\" 200 12 1 \"-\" \"curl\"",
            "127.0.0.1 516x1x1 jane%40corp [11/Dec/2026:10:03:00 +0100] \"POST /rest/sd/1/x HTTP/1.1\" 200 12 1 \"-\" \"curl\"",
            "127.0.0.1 517x1x1 carl [11/Dec/2026:10:04:00 +0100] \"GET /secure/Dashboard.jspa HTTP/1.1\" 200 1 1 \"-\" \"curl\"",
            "127.0.0.1 518x1x1 ghost [11/Dec/2026:10:05:00 +0100] \"GET /secure/Dashboard.jspa HTTP/1.1\" 200 1 1 \"-\" \"curl\"",
            "not an access log line");
    /**
     * Started once for the class; all tests share this host, home folder and DAO.
     */
    static HostFixture host;
    static Path home;
    static String logDir;
    static DAO dao;

    @BeforeAll
    static void start() throws Exception {
        // Files are written before the host starts, so its home setting points at existing
        // content.
        home = Files.createTempDirectory("landevex-home");
        Files.createDirectories(home.resolve("log/archive"));
        Files.writeString(home.resolve("log/" + LOG), LINES + "\n");
        Files.writeString(home.resolve("log/other.log"), "other\n");
        Files.createDirectories(home.resolve("export"));
        Files.writeString(home.resolve("export/jira-backup.zip"), "PK-backup");
        logDir = home.resolve("log").toString();
        // The process id in the schema name keeps concurrent runs on one database apart; stop()
        // drops the schema.
        host = HostFixture.schema("landevex_test_" + ProcessHandle.current().pid()).seed("classpath:landevex-seed.json").setting("home", home.toString()).start();
        dao = host.component(DAO.class);
    }

    @AfterAll
    static void stop() throws Exception {
        // The schema is dropped before close, while the host's database access is still open.
        host.host().getDatabase().jdbc().execute("DROP SCHEMA IF EXISTS " + host.host().getDatabase().getSchema() + " CASCADE");
        host.close();
    }

    @BeforeEach
    void clearSettings() throws Exception {
        // Blank values clear what earlier tests saved.
        for (String field : List.of("logDir", "regEx", "fileFilter")) {
            dao.setValue(field, "");
        }
        // Removes the disable groups set by the role test.
        host.component(PluginSettingsFactory.class).createGlobalSettings().put(DISABLE_GROUPS, null);
        // Clears earlier analysis, so getResults starts from its header alone.
        host.post(FILES, "admin", Map.of("action", "ResetAnalyser"));
    }

    @Test
    void adminBrowsesFolderAndSavesSettings() throws Exception {
        // The listing shows directories with a trailing slash and files by name.
        Response r = host.get(MAIN + "?action=goto&logDir=" + logDir, "admin");
        assertTrue(r.body.contains("<h2>" + logDir + "</h2>"), r.body);
        assertTrue(r.body.contains(">archive/</a>") && r.body.contains(">other.log</a>") && r.body.contains(">" + LOG + "</a>"), r.body);
        // A path that climbs outside is not followed, and the page stays on the current folder.
        assertTrue(host.get(MAIN + "?action=goto&logDir=../etc", "admin").body.contains("<h2>" + logDir + "</h2>"));
        // parent moves one level up, here to the home folder.
        assertTrue(host.get(MAIN + "?action=parent", "admin").body.contains("<h2>" + home + "</h2>"));

        host.get(MAIN + "?action=goto&logDir=" + logDir, "admin");
        // The glob applies to files only: archive/ stays listed while other.log disappears.
        r = host.post(MAIN, "admin", Map.of("action", "filter", "fileFilter", "access*"));
        assertTrue(r.body.contains(">" + LOG + "</a>") && r.body.contains(">archive/</a>"), r.body);
        assertFalse(r.body.contains("other.log"), r.body);

        // Save stores the folder and regex and shows the regex HTML-escaped in the textarea. The
        // file filter posted just before is kept.
        r = host.post(MAIN, "admin", Map.of("action", "Save Settings", "logDir", home.toString(), "regEx", "^(?<name>\\S+)$"));
        assertTrue(r.body.contains("(?&lt;name&gt;\\S+)$</textarea>"), r.body);
        assertEquals(home.toString(), dao.getLogDir());
        assertEquals("^(?<name>\\S+)$", dao.getRegEx());
        assertEquals("access*", dao.getFileFilter());
    }

    @Test
    void viewAndDownloadFiles() throws Exception {
        dao.updateLogDir(logDir);
        // id=0 selects the access log here; a non-numeric id returns a plain error text.
        Response r = host.get(FILES + "?action=ShowLog&id=0", "admin");
        assertTrue(r.body.startsWith("<html><body><pre>127.0.0.1 512x1x1 user"), r.body);
        // Log text is HTML-escaped inside the pre block.
        assertTrue(r.body.contains("?a=1&amp;b=&lt;2&gt; HTTP"), r.body);
        assertEquals("file not found:Error", host.get(FILES + "?action=ShowLog&id=x", "admin").body);

        // In the export folder the main page offers a download link. DownloadBackup returns the
        // file as an attachment with its bytes unchanged.
        dao.updateLogDir(home.resolve("export").toString());
        assertTrue(host.get(MAIN, "admin").body.contains("?action=DownloadBackup&amp;id=0\">download</a>"));
        r = host.get(FILES + "?action=DownloadBackup&id=0", "admin");
        assertEquals("attachment; filename=jira-backup.zip", r.header("Content-Disposition"));
        assertEquals("PK-backup", r.body);
    }

    @Test
    void analyseGetResultsAndReset() throws Exception {
        dao.updateLogDir(logDir);
        // fn is the file index, as id is above.
        Response r = host.post(FILES, "admin", Map.of("action", "Analyse", "fn", "0"));
        assertEquals("<html><body><div>Logs from " + LOG + " have been added!</div></body></html>", r.body);

        String csv = host.get(FILES + "?action=getResults", "admin").body;
        // getResults uses the columns date, time, hour, user and is not reduced per hour. Eight
        // lines minus the "-" line and the non-matching one give six rows, plus the header makes
        // 7.
        assertTrue(csv.startsWith("date,time,hour,user\n11/Dec/2026,09:15:00,09,user\n"), csv);
        assertEquals(7, csv.split("\n").length, csv);

        // The merged CSV has the saveOnDisk layout with one row per user and hour, sorted by user.
        // The first user keeps two rows because the 09:59:59 line falls into the 09:15:00 hour.
        List<String> merged = Files.readAllLines(new File(awaitMerged()).toPath());
        assertEquals(List.of("date,time,user,jira,jsm", "11/Dec/2026,10:04:00,carl,false,false", "11/Dec/2026,10:05:00,ghost,false,false",
                "11/Dec/2026,10:03:00,jane%40corp,false,true", "11/Dec/2026,09:15:00,user,true,true",
                "11/Dec/2026,10:01:00,user,true,true"), merged);

        // After reset, only the header remains.
        assertTrue(host.post(FILES, "admin", Map.of("action", "ResetAnalyser")).body.contains("Analyzer has been reset"));
        assertEquals("date,time,hour,user\n", host.get(FILES + "?action=getResults", "admin").body);
    }

    @Test
    void statusShowsProgress() throws Exception {
        // Empties result files so status starts at zero completed nodes.
        host.component(IUMClusterAnalyzer.class).resetResultFiles();
        assertEquals("{\"nodes\":1,\"completed\":0,\"results\":{}}", host.get("/rest/logviewer/1.0/status/nodes", "admin").body);
        dao.updateLogDir(logDir);
        host.post(FILES, "admin", Map.of("action", "Analyse", "fn", "0"));
        awaitMerged();
        // The count 5 is the per-hour entries of the log, not its six matching lines.
        assertEquals("{\"nodes\":1,\"completed\":1,\"results\":{\"" + logDir + "/" + LOG + "\":5}}",
                host.get("/rest/logviewer/1.0/status/nodes", "admin").body);
    }

    @Test
    void regexTesterMarksMatchesAndGroups() throws Exception {
        Response r = host.get("/secure/LogViewerRegexTester.jspa", "admin");
        // The tester prefills the textarea with the default pattern, HTML-escaped.
        assertTrue(r.body.contains("name=\"regexPattern\" rows=\"3\" cols=\"120\">^\\S+\\s\\S+\\s(?&lt;name&gt;"), r.body);

        // Input is split on CRLF and the blank line is dropped, so three rows remain. A matching
        // line's group values are joined with " | ".
        r = host.post("/secure/LogViewerRegexTester!test.jspa", "admin",
                Map.of("regexPattern", "^(?<name>\\w+) (\\d+)$", "logLines", "anna 12\r\nbad line\r\n\r\nbob 7"));
        assertTrue(r.body.contains("<td>yes</td>\n        <td><code>anna 12</code></td>\n        <td><code>anna</code> | <code>12</code></td>"), r.body);
        assertTrue(r.body.contains("<td>no</td>\n        <td><code>bad line</code></td>\n        <td></td>"), r.body);
        assertEquals(3, r.body.split("<tr class=").length - 1, r.body);

        // A pattern that fails to compile shows the regex error message; input of only whitespace
        // shows a prompt instead.
        r = host.post("/secure/LogViewerRegexTester!test.jspa", "admin", Map.of("regexPattern", "([a-", "logLines", "x"));
        assertTrue(r.body.contains("id=\"regex-error\">Invalid regex pattern: Illegal character range"), r.body);
        r = host.post("/secure/LogViewerRegexTester!test.jspa", "admin", Map.of("regexPattern", "x", "logLines", " "));
        assertTrue(r.body.contains("id=\"regex-error\">Please enter at least one log line</p>"), r.body);
    }

    @Test
    void onlyAdminsGetIn() throws Exception {
        // Servlets redirect a plain user, the tester and REST resource answer 403, and a manager
        // gets the main page.
        assertEquals(302, host.get(MAIN, "user").status);
        assertEquals(302, host.post(FILES, "user", Map.of("action", "ResetAnalyser")).status);
        assertEquals(403, host.get("/secure/LogViewerRegexTester.jspa", "user").status);
        assertEquals(403, host.get("/rest/logviewer/1.0/status/nodes", "user").status);
        assertEquals(200, host.get(MAIN, "manager").status);
    }

    /** Roles, user lookup, skipped lines and the per-hour dedup of the analysis. */
    @Test
    void analyserTagsRolesAndKeepsOneEntryPerUserAndHour() throws Exception {
        // Both disable groups set, so their members are seeded without a user lookup.
        host.component(PluginSettingsFactory.class).createGlobalSettings()
                .put(DISABLE_GROUPS, "SoftwareGroupDis,ServicedeskGroupDis");
        // The missing second file is logged and skipped; the first file's entries still come back.
        LogStats ls = host.component(LogsAnalyser.class).extractLogs(new String[] {logDir + "/" + LOG, logDir + "/missing.log"});
        String rows = ls.logStats.stream().map(s -> s.user + " " + s.getShortTime() + " " + s.jiraRole + " " + s.jsmRole)
                .collect(Collectors.joining(", "));
        // Five entries, one per user and hour, sorted by user then time. The encoded name keeps
        // its raw form, and an unknown user gets no roles.
        assertEquals("carl 10 true false, ghost 10 false false, jane%40corp 10 false true, user 09 true true, user 10 true true", rows);
        // Entry 3 is the first user's 09 hour, whose path keeps the raw query string.
        assertEquals("/browse/SP-1?a=1&b=<2>", ls.logStats.get(3).path);
    }

    @Test
    void mergedCsvKeepsOnlyTheFirstHeader() throws Exception {
        LogsAnalyser analyser = host.component(LogsAnalyser.class);
        LogStats ls = new LogStats();
        ls.logStats.add(new LogStat("anna", "11/Dec/2026", "08:00:00", "/", true, false));
        File a = home.resolve("a.csv").toFile();
        File b = home.resolve("b.csv").toFile();
        analyser.saveOnDisk(a, ls);
        analyser.saveOnDisk(b, ls);
        // Both files start with the same header; only the first one is kept, giving one header and
        // two rows.
        analyser.concatenateFiles(new String[] {a.getPath(), b.getPath()}, home.resolve("all.csv").toString());
        assertEquals(List.of("date,time,user,jira,jsm", "11/Dec/2026,08:00:00,anna,true,false", "11/Dec/2026,08:00:00,anna,true,false"),
                Files.readAllLines(home.resolve("all.csv")));
    }

    /**
     * Polls SYNC_COMBINE_FILES up to 100 times at 100 ms, about 10 s, until the merged file path
     * is stored; it fails if the value is still empty.
     */
    static String awaitMerged() throws InterruptedException {
        for (int i = 0; i < 100 && dao.getValue(IUMClusterAnalyzer.SYNC_COMBINE_FILES).isEmpty(); i++) {
            Thread.sleep(100);
        }
        String merged = dao.getValue(IUMClusterAnalyzer.SYNC_COMBINE_FILES);
        assertFalse(merged.isEmpty(), "no merged results");
        return merged;
    }
}
