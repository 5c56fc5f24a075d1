/*
 * Turns access log files into LogStat entries and writes them as CSV. extractLogs seeds a
 * user-to-roles cache from the configured disable groups and shares it across every file. It then
 * calls extractLog per file, which matches each line against the stored regex and tags the user
 * through roles(). roles() resolves users not yet cached through UserManager and
 * ApplicationAuthorizationService. Per-file counts go to the ProcessingResults singleton while
 * parsing runs. saveOnDisk writes one CSV, and concatenateFiles merges several of them under a
 * single header.
 */
package de.landevex.apps.jira.logViewer.servlet;

import com.atlassian.application.api.ApplicationKey;
import com.atlassian.jira.application.ApplicationAuthorizationService;
import com.atlassian.jira.security.groups.GroupManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import de.landevex.apps.jira.logViewer.config.DAO;
import de.landevex.apps.jira.logViewer.config.RegexConstant;
import de.landevex.apps.jira.logViewer.log.FilterLogStats;
import de.landevex.apps.jira.logViewer.log.LogStat;
import de.landevex.apps.jira.logViewer.log.LogStats;
import de.landevex.apps.jira.logViewer.log.ProcessingResults;
import de.landevex.apps.jira.logViewer.utils.ServiceManagementChecker;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.inject.Inject;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Parses access log lines into per-user, per-hour LogStat entries, each tagged with whether the
 * user can use Jira Software and Jira Service Management; results are written to CSV.
 */
@Component
public class LogsAnalyser {
    private static final Logger LOG = LoggerFactory.getLogger(LogsAnalyser.class);
    /**
     * Key checked for role slot 0; slot 1 uses ServiceManagementChecker.SERVICE_DESK.
     */
    public static final ApplicationKey SOFTWARE = ApplicationKey.valueOf("jira-software");

    @ComponentImport
    private final UserManager userManager;
    @ComponentImport
    private final GroupManager groupManager;
    @ComponentImport
    private final ApplicationAuthorizationService applicationAuthorizationService;

    /**
     * Supplies the line regex and the two disable group names.
     */
    private final DAO dao;

    @Inject
    public LogsAnalyser(UserManager userManager, GroupManager groupManager,
                        ApplicationAuthorizationService applicationAuthorizationService, DAO dao) {
        this.userManager = userManager;
        this.groupManager = groupManager;
        this.applicationAuthorizationService = applicationAuthorizationService;
        this.dao = dao;
    }

    /**
     * Parses every file; a file that fails is logged and skipped. Members of the disable groups are
     * seeded first (software group → jira, service desk group → jsm) and are not looked up.
     */
    public LogStats extractLogs(String[] absFilePaths) {
        LogStats ls = new LogStats();
        if (absFilePaths == null || absFilePaths.length == 0) {
            return ls;
        }
        // Shared by all files of one run, so each raw user name is looked up once. Slot 0 is the
        // software role and slot 1 is the service management role.
        Map<String, boolean[]> cacheUserRoles = new HashMap<>();
        // Seeding comes before any file is read, so group members already have an array and never
        // reach the user lookup in roles(). A member of only one group keeps false in the other
        // slot.
        seed(cacheUserRoles, dao.getSoftwareDisableGroups(), 0);
        seed(cacheUserRoles, dao.getServiceDeskDisableGroups(), 1);
        for (String name : absFilePaths) {
            try {
                // Resetting to 0 first gives a failing file an entry too; extractLog raises it
                // every 100 lines and the next call sets the final count.
                ProcessingResults.getInstance().addResult(name, 0);
                FilterLogStats tmp = extractLog(cacheUserRoles, name);
                ProcessingResults.getInstance().addResult(name, tmp.getFilterlogStatatistics().size());
                ls.logStats.addAll(tmp.getFilterlogStatatistics());
            } catch (Exception e) {
                LOG.error("Exception:" + e.getMessage(), e);
            }
        }
        return ls;
    }

    /**
     * Sets the given slot to true for every member of the group. An empty group name does nothing;
     * a lookup failure is logged, and members added before it stay.
     */
    private void seed(Map<String, boolean[]> cache, String group, int role) {
        if (StringUtils.isEmpty(group)) {
            return;
        }
        try {
            for (String user : groupManager.getUserNamesInGroup(group)) {
                // computeIfAbsent reuses an existing array, so a user in both groups gets both
                // slots set.
                cache.computeIfAbsent(user, u -> new boolean[2])[role] = true;
            }
        } catch (Exception e) {
            LOG.error("Exception:" + e.getMessage(), e);
        }
    }

    /**
     * Each line must fully match the stored regex (or the first known one while none is stored),
     * compiled with DOTALL, with the named groups name, date, time and an optional path. User "-"
     * is skipped. Progress is published every 100 lines.
     */
    public FilterLogStats extractLog(Map<String, boolean[]> cacheUserRoles, String name) throws IOException {
        FilterLogStats ls = new FilterLogStats(FilterLogStats.CMP_LS_60);
        // The first known regex is the fallback for getRegEx. The pattern is compiled once per
        // file, and an invalid pattern throws here, failing the whole file.
        Pattern pattern = Pattern.compile(dao.getRegEx(RegexConstant.KNOW_REGEX_LIST.get(0)), Pattern.DOTALL);
        try (BufferedReader br = new BufferedReader(new FileReader(name, StandardCharsets.UTF_8))) {
            String line;
            int lineCount = 0;
            while ((line = br.readLine()) != null) {
                lineCount++;
                try {
                    Matcher m = pattern.matcher(line);
                    // matches() needs the whole line to fit. If the regex lacks a name, date or
                    // time group, group() throws IllegalArgumentException, which the per-line
                    // catch handles. A user of "-" is skipped.
                    if (m.matches() && m.group("name") != null && m.group("date") != null && m.group("time") != null
                            && !"-".equals(m.group("name"))) {
                        String user = m.group("name");
                        boolean[] roles = roles(cacheUserRoles, user);
                        ls.add(new LogStat(user, m.group("date"), m.group("time"), optionalGroup(m, "path"), roles[0], roles[1]));
                    }
                } catch (Exception e) {
                    // A failing line is logged and skipped; for example, a name with a malformed %
                    // escape fails in the URL decoder. The rest of the file is still read.
                    LOG.error("Exception parse  " + e.getMessage(), e);
                }
                if (lineCount % 100 == 0) {
                    ProcessingResults.getInstance().addResult(name, ls.getFilterlogStatatistics().size());
                }
            }
        }
        return ls;
    }

    /**
     * Returns "" both when the group captured nothing and when the regex has no group of that
     * name; this is what makes path optional.
     */
    private static String optionalGroup(Matcher m, String group) {
        try {
            return StringUtils.defaultString(m.group(group));
        } catch (IllegalArgumentException e) {
            return "";
        }
    }

    /**
     * Looks the user up raw and URL-decoded, once per run; unknown users get no roles.
     */
    private boolean[] roles(Map<String, boolean[]> cache, String user) {
        // Decodes URL escapes, e.g. "a%40b" becomes "a@b", so an encoded log name can still hit
        // the cache or a user. A malformed escape throws here.
        String decoded = URLDecoder.decode(user, StandardCharsets.UTF_8);
        // The raw name wins; the decoded name is tried only when the raw one is absent, so seeds
        // stored under the plain name still apply.
        boolean[] roles = cache.containsKey(user) ? cache.get(user) : cache.get(decoded);
        if (roles == null) {
            // Raw name first, then the decoded one; a user found under neither name keeps both
            // roles false.
            ApplicationUser appUser = userManager.getUserByName(user);
            if (appUser == null) {
                appUser = userManager.getUserByName(decoded);
            }
            roles = new boolean[2];
            if (appUser != null) {
                roles[0] = applicationAuthorizationService.canUseApplication(appUser, SOFTWARE);
                roles[1] = applicationAuthorizationService.canUseApplication(appUser, ServiceManagementChecker.SERVICE_DESK);
            }
            // Cached under the raw name, so later lines with the same raw text skip the lookup.
            cache.put(user, roles);
        }
        return roles;
    }

    /**
     * Writes date,time,user,jira,jsm; false on an IOException.
     */
    public boolean saveOnDisk(File csvFile, LogStats ls) {
        // PrintWriter does not throw on write errors, so checkError after the loop turns them into
        // an IOException and the method returns false.
        try (PrintWriter pw = new PrintWriter(csvFile, StandardCharsets.UTF_8)) {
            pw.write("date,time,user,jira,jsm\n");
            for (LogStat s : ls.logStats) {
                // Column order matches the header; the path is not written.
                pw.write(s.date + "," + s.time + "," + s.user + "," + s.jiraRole + "," + s.jsmRole + "\n");
            }
            if (pw.checkError()) {
                throw new IOException("Write failed: " + csvFile);
            }
        } catch (IOException e) {
            LOG.error("Exception:" + e.getMessage(), e);
            return false;
        }
        return true;
    }

    /**
     * Joins the CSV files into one, keeping only the first file's header line.
     */
    public void concatenateFiles(String[] inPaths, String outPath) throws IOException {
        // Only the first line of the first non-empty file is kept as header. The first line of
        // every later file is read and dropped.
        boolean wroteHeader = false;
        // FileWriter truncates outPath. A missing input throws and ends the merge;
        // try-with-resources closes the writer, so lines already written stay in outPath.
        try (BufferedWriter writer = new BufferedWriter(new FileWriter(outPath, StandardCharsets.UTF_8))) {
            for (String in : inPaths) {
                try (BufferedReader reader = new BufferedReader(new FileReader(in, StandardCharsets.UTF_8))) {
                    String line = reader.readLine();
                    if (!wroteHeader && line != null) {
                        writer.write(line);
                        writer.newLine();
                        wroteHeader = true;
                    }
                    while ((line = reader.readLine()) != null) {
                        writer.write(line);
                        writer.newLine();
                    }
                }
            }
        }
    }
}
