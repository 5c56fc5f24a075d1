/*
 * Holds a fixed list of two log-line regexes, each declaring the named groups date, time, name and
 * path.
 */
package de.landevex.apps.jira.logViewer.config;

import java.util.Arrays;
import java.util.List;

public class RegexConstant
{
    /**
     * Built with Arrays.asList, so its size is fixed. RegexTesterAction uses entry 0 as its
     * last-resort default pattern.
     */
    public static List<String> KNOW_REGEX_LIST = Arrays.asList(
            "^\\S+\\s\\S+\\s(?<name>\\S+)\\s\\[(?<date>\\d{2}/\\w{3}/\\d{4}):(?<time>\\d{2}:\\d{2}:\\d{2})(?:\\s[+\\-]\\d{4})\\]\\s\"[A-Z]+\\s(?<path>\\S+).*$",
            "^\\[(?<date>\\d{2}/\\w{3}/\\d{4}):(?<time>\\d{2}:\\d{2}:\\d{2})(?:\\s[+\\-]\\d{4})\\]\\s*(?<name>\\S+)\\s*(?:\\S+)\\s*(?:\\S+)\\s*(?:\\S+)\\s*(?<path>\\S+).*$"
    );
}
