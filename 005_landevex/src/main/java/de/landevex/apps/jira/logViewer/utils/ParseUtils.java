package de.landevex.apps.jira.logViewer.utils;

import java.time.LocalTime;
import java.time.format.DateTimeFormatter;

/**
 * Lenient parsing helpers: bad or missing input gives null, never an exception.
 */
public final class ParseUtils {
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("HH:mm:ss");

    private ParseUtils() {
    }

    /**
     * Parses "HH:mm:ss", e.g. "14:03:22"; null for null or unparsable text.
     */
    public static LocalTime safeParseLocalTime(String time) {
        if (time == null) {
            return null;
        }
        try {
            return LocalTime.parse(time.trim(), TIME);
        } catch (Exception e) {
            return null;
        }
    }
}
