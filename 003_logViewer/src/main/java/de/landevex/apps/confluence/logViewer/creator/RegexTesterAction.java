/*
 * Backs an admin-only page for trying a regex against pasted log lines. execute and doTest first
 * check that the caller is a signed-in Confluence administrator. doTest then matches each
 * non-blank line in full and records whether it matched and which groups it captured. When the
 * pattern field is empty it is filled from the stored setting, then from the first built-in regex.
 * The pattern choice list merges the built-in regexes with the current one.
 */
package de.landevex.apps.confluence.logViewer.creator;

import com.atlassian.confluence.core.ConfluenceActionSupport;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.sal.api.websudo.WebSudoRequired;

import de.landevex.apps.confluence.logViewer.config.DAO;
import de.landevex.apps.confluence.logViewer.config.RegexConstant;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.inject.Inject;

import org.apache.commons.lang3.StringUtils;

/**
 * Also requires a recent password confirmation through SAL web sudo.
 */
@WebSudoRequired
public class RegexTesterAction extends ConfluenceActionSupport {

    private String regexPattern;
    private List<String> workRegexPattern;
    private String logLines;
    /**
     * Created once in the constructor and cleared at the start of each test, so it holds only the
     * latest run.
     */
    private List<RegexTestResult> results;
    private String errorMessage;
    private final DAO dao;

    @Inject
    public RegexTesterAction(DAO dao)
    {
        this.dao=dao;
        this.results = new ArrayList<RegexTestResult>();
    }

    /**
     * Returns login for an anonymous caller, unauthorized for a non-admin, and input otherwise.
     */
    @Override
    public String execute() throws Exception {
        // Validate that the user is an admin
        ConfluenceUser user = getAuthenticatedUser();
        if (user == null) {
            return "login";
        }

        if (!permissionManager.isConfluenceAdministrator(user)) {
            return "unauthorized";
        }

        return "input";
    }

    public String doDefault() throws Exception {
        return "input";
    }

    public String doTest() {
        // Validate that the user is an admin
        ConfluenceUser user = getAuthenticatedUser();
        // Unlike execute, both failed checks give the same error result.
        if (user == null || !permissionManager.isConfluenceAdministrator(user)) {
            return "error";
        }

        if (regexPattern == null || regexPattern.trim().isEmpty()) {
            this.errorMessage = "Please enter a regex pattern";
            return "input";
        }

        if (logLines == null || logLines.trim().isEmpty()) {
            this.errorMessage = "Please enter at least one log line";
            return "input";
        }

        try {
            Pattern pattern = Pattern.compile(regexPattern);
            // Splits on LF or CRLF; blank lines are skipped below and produce no result.
            String[] lines = logLines.split("\\r?\\n");

            this.results.clear();

            for (String line : lines) {
                if (!line.trim().isEmpty()) {
                    Matcher matcher = pattern.matcher(line);
                    // matches() requires the whole line to match, not just a part of it.
                    boolean matches = matcher.matches();

                    List<String> groups = new ArrayList<String>();
                    // Groups are kept only for a matching line; for example pattern (\w) (\d+) on
                    // x 12 gives x and 12, while a miss gives an empty list.
                    if (matches && matcher.groupCount() > 0) {
                        for (int i = 1; i <= matcher.groupCount(); i++) {
                            groups.add(matcher.group(i));
                        }
                    }

                    this.results.add(new RegexTestResult(line, matches, groups));
                }
            }
        } catch (Exception e) {
            // Catches compile failures and any error during matching; results added before the
            // error stay in the list.
            this.errorMessage = "Invalid regex pattern: " + e.getMessage();
            return "input";
        }

        return "success";
    }

    /**
     * Also stores the fallback in the field, so later reads return it without consulting DAO
     * again.
     */
    public String getRegexPattern() {
        if( StringUtils.isEmpty(regexPattern))
        {
            regexPattern=dao.getRegEx();
        }
        if( StringUtils.isEmpty(regexPattern))
        {
            regexPattern=RegexConstant.KNOW_REGEX_LIST.get(0);
        }

        return regexPattern;
    }

    public void setRegexPattern(String regexPattern) {
        this.regexPattern = regexPattern;
    }

    public String getLogLines() {
        return logLines;
    }

    public void setLogLines(String logLines) {
        this.logLines = logLines;
    }

    public List<RegexTestResult> getResults() {
        return results;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    /**
     * Rebuilt on each call: the built-in regexes in order, then the current pattern, appended only
     * if it is not already among them.
     */
    public List<String> getWorkRegexPattern() {
        workRegexPattern=new ArrayList<String>();
        workRegexPattern.addAll(RegexConstant.KNOW_REGEX_LIST);
        String currentRegEx=getRegexPattern();
        if(!workRegexPattern.contains(currentRegEx))
        {
            workRegexPattern.add(currentRegEx);
        }
        return workRegexPattern;
    }

    public static class RegexTestResult {
        private final String logLine;
        private final boolean matches;
        private final List<String> capturedGroups;

        public RegexTestResult(String logLine, boolean matches, List<String> capturedGroups) {
            this.logLine = logLine;
            this.matches = matches;
            this.capturedGroups = capturedGroups;
        }

        public String getLogLine() {
            return logLine;
        }

        public boolean isMatches() {
            return matches;
        }

        public List<String> getCapturedGroups() {
            return capturedGroups;
        }
    }
}
