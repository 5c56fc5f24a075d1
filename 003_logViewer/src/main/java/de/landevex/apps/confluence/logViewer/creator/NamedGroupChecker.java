/*
 * Tells whether a regex declares all four named groups date, time, name and path. It compiles the
 * regex and reads the group names from the compiled Pattern through reflection. When reflection
 * fails, it scans the regex text instead.
 */
package de.landevex.apps.confluence.logViewer.creator;

import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NamedGroupChecker {
    private static final Logger LOG = LoggerFactory.getLogger(NamedGroupChecker.class);

    /**
     * The regex must not be null; only a syntax error is logged and turned into false. Names are
     * compared case-sensitively, so Date does not count as date.
     */
    public static boolean containsAllNamedGroups(String regex) {
        try {
            Pattern pattern = Pattern.compile(regex);
            Set<String> namedGroups = getNamedGroups(pattern);

            // Check if our required groups are present
            return namedGroups.contains("date") &&
                    namedGroups.contains("time") &&
                    namedGroups.contains("name") &&
                    namedGroups.contains("path");
        } catch (PatternSyntaxException e) {
            LOG.error("Invalid regex pattern: {}", e.getMessage(),e);
            return false;
        }
    }

    private static Set<String> getNamedGroups(Pattern pattern) {
        Set<String> namedGroups = new HashSet<>();

        try {
            // Try to access the namedGroups map using reflection
            Field namedGroupsField = Pattern.class.getDeclaredField("namedGroups");
            // Any failure here, including the runtime refusing access, is caught below and sends
            // the work to the text scan.
            namedGroupsField.setAccessible(true);
            @SuppressWarnings("unchecked")
            Map<String, Integer> groups = (Map<String, Integer>) namedGroupsField.get(pattern);

            // A null map is treated as having no named groups.
            if (groups != null) {
                namedGroups.addAll(groups.keySet());
            }

            return namedGroups;
        } catch (Exception e) {
            LOG.error("Could not extract named groups using reflection: {}", e.getMessage(), e);
            // Fallback: Parse the pattern string
            return extractNamedGroupsFromString(pattern.pattern());
        }
    }

    private static Set<String> extractNamedGroupsFromString(String regex) {
        Set<String> namedGroups = new HashSet<>();

        // Simple pattern to extract named groups
        Matcher matcher = Pattern.compile("\\(\\?<([a-zA-Z][a-zA-Z0-9]*)>").matcher(regex);
        // The scan takes only an opening (?< followed by a letter, so lookbehinds such as (?<= are
        // skipped; for example (?<date>\d+) yields date.
        while (matcher.find()) {
            namedGroups.add(matcher.group(1));
        }

        return namedGroups;
    }
    
}
