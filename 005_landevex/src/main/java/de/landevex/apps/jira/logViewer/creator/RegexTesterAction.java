/*
 * A Jira web action that lets a user try a regex against pasted log lines. execute guards the
 * page: it returns "login" without a user, "unauthorized" for a non-admin and otherwise "input".
 * doTest takes the pattern and lines set through the setters and validates them. It then matches
 * each non-blank line in full and collects the captured groups into RegexTestResult entries, which
 * the view reads through getResults. getRegexPattern fills an empty pattern first from stored
 * config and then from the first known regex, and getWorkRegexPattern offers the known regexes
 * plus the current one.
 */
package de.landevex.apps.jira.logViewer.creator;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.permission.GlobalPermissionKey;
import com.atlassian.jira.security.GlobalPermissionManager;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.security.request.RequestMethod;
import com.atlassian.jira.security.request.SupportedMethods;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.web.action.JiraWebActionSupport;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.component.ComponentLocator;

import de.landevex.apps.jira.logViewer.config.DAO;
import de.landevex.apps.jira.logViewer.config.RegexConstant;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.inject.Inject;

import org.apache.commons.lang3.StringUtils;

@SupportedMethods( {RequestMethod.GET, RequestMethod.POST} )
public class RegexTesterAction extends JiraWebActionSupport
{
    private String regexPattern;
    private List<String> workRegexPattern;
    private String logLines;
    private List<RegexTestResult> results;
    private String errorMessage;

    @ComponentImport
    private final JiraAuthenticationContext authenticationContext;

    private final DAO dao;

    @Inject
    public RegexTesterAction( JiraAuthenticationContext authenticationContext, DAO dao )
    {
        this.dao = dao;
        // Starts as an empty list, so getResults is not null before doTest runs.
        this.results = new ArrayList<>(  );
        this.authenticationContext = authenticationContext;
    }

    @Override
    public String execute() throws Exception {
        ApplicationUser user = authenticationContext.getLoggedInUser();
        if (user == null) {
            return "login";
        }
        if (!isUserAdmin(user)) {
            return "unauthorized";
        }
        return "input";
    }

    public String doTest() {
        // Uses a different check from execute: the permission manager instead of the admin global
        // permission. A failure here returns "error", not "unauthorized".
        ApplicationUser user = getLoggedInUser();
        if (user == null ||
            !( ComponentAccessor.getPermissionManager().hasPermission( 0, user ) ))
        {
            return "error";
        }

        // A missing input keeps the user on the form with errorMessage set, and nothing is
        // compiled.
        if (regexPattern == null || regexPattern.trim().isEmpty()) {
            errorMessage = "Please enter a regex pattern";
            return "input";
        }

        if (logLines == null || logLines.trim().isEmpty()) {
            errorMessage = "Please enter at least one log line";
            return "input";
        }

        try {
            Pattern pattern = Pattern.compile(regexPattern);
            // Accepts both \n and \r\n endings; for example, "a\r\nb" becomes ["a", "b"].
            String[] lines = logLines.split("\\r?\\n");
            // Clears earlier entries so that repeated tests do not pile up results.
            results.clear();

            for (String line : lines) {
                // Blank lines are skipped and get no result entry.
                if (!line.trim().isEmpty()) {
                    Matcher matcher = pattern.matcher(line);
                    // matches() requires the whole line to match, not just a substring.
                    boolean matches = matcher.matches();

                    List<String> groups = new ArrayList<>();
                    // Collects every capture group, named or not, in order. A group that took no
                    // part in the match adds a null entry.
                    if (matches && matcher.groupCount() > 0) {
                        for (int i = 1; i <= matcher.groupCount(); i++) {
                            groups.add(matcher.group(i));
                        }
                    }

                    results.add(new RegexTestResult(line, matches, groups));
                }
            }

            return "success";
        } catch (Exception e) {
            errorMessage = "Invalid regex pattern: " + e.getMessage();
            return "input";
        }
    }

    // Getters and Setters
    public String getRegexPattern() {
        // Fills the field itself, so later calls return the same fallback. Order: the submitted
        // pattern, then the stored regex, then the first known regex.
        if ( StringUtils.isEmpty( regexPattern ) )
        {
            regexPattern = dao.getRegEx();
        }

        if ( StringUtils.isEmpty( regexPattern )  )
        {
            regexPattern = RegexConstant.KNOW_REGEX_LIST.get( 0 );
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

    // Builds a new list on each call. A stored custom regex that is not among the known ones is
    // appended, giving three entries.
    public List< String > getWorkRegexPattern()
    {
        workRegexPattern =  new ArrayList<>();
        workRegexPattern.addAll( RegexConstant.KNOW_REGEX_LIST );

        String currentRegEx = getRegexPattern();
        if( !workRegexPattern.contains( currentRegEx ) )
        {
            workRegexPattern.add( currentRegEx );
        }

        return workRegexPattern;
    }

    // Nested class for regex test results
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

    //------------------------------------------------------------------------
    public boolean isUserAdmin( ApplicationUser user )
    {
        GlobalPermissionManager globalPermissionManager = ComponentLocator.getComponent( GlobalPermissionManager.class);
        return globalPermissionManager.hasPermission( GlobalPermissionKey.ADMINISTER, user );
    }
}
