/*
 * Holds the built-in log line patterns; each defines the named groups date, time, name and path
 * that NamedGroupChecker requires.
 */
package de.landevex.apps.confluence.logViewer.config;

import java.util.Arrays;
import java.util.List;

public class RegexConstant {
    public static List<String> KNOW_REGEX_LIST=Arrays.asList("^\\S+\\s(?<name>\\S+)\\s\\[(?<date>\\d{2}/\\w{3}/\\d{4}):(?<time>\\d{2}:\\d{2}:\\d{2})(?:\\s[+\\-]\\d{4})\\]\\s\"[A-Z]+\\s(?<path>\\S+).*$"
    ,"^\\[(?<date>\\d{2}/\\w{3}/\\d{4}):(?<time>\\d{2}:\\d{2}:\\d{2})(?:\\s[+\\-]\\d{4})\\]\\s*(?<name>\\S+)\\s*(?:\\S+)\\s*(?:\\S+)\\s*(?:\\S+)\\s*(?<path>\\S+).*$");

}
