/*
 * Holds a mutable list of LogStat records and filters it by user, date or time, returning new
 * lists. Each filter exists as an instance method on the held list and as a static method on any
 * given list.
 */
package de.landevex.apps.jira.logViewer.log;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

public class LogStats {
    public List<LogStat> logStats = new ArrayList<>();

    public LogStats() {
    }

    /**
     * Replaces the list with a new empty one, so lists returned earlier keep their contents.
     */
    public void emptyLogStats() {
        logStats = new ArrayList<>();
    }

    /**
     * Exact, case-sensitive match; an item with a null user throws NullPointerException.
     */
    public static List<LogStat> findByName(String name, List<LogStat> logStats) {
        List<LogStat> result = logStats.stream()
                .filter(item -> item.user.equals(name))
                .collect(Collectors.toList());
        return result;
    }

    public List<LogStat> findByName(String name) {
        List<LogStat> result = logStats.stream()
                .filter(item -> item.user.equals(name))
                .collect(Collectors.toList());
        return result;
    }

    public static List<LogStat> findByDate(String date, List<LogStat> logStats) {
        List<LogStat> result = logStats.stream()
                .filter(item -> item.date.equals(date))
                .collect(Collectors.toList());
        return result;
    }

    public List<LogStat> findByDate(String date) {
        List<LogStat> result = logStats.stream()
                .filter(item -> item.date.equals(date))
                .collect(Collectors.toList());
        return result;
    }

    /**
     * Matches only when the whole time string equals hour; getShortTime is not applied here.
     */
    public static List<LogStat> findByHour(String hour, List<LogStat> logStats) {
        List<LogStat> result = logStats.stream()
                .filter(item -> item.time.equals(hour))
                .collect(Collectors.toList());
        return result;
    }

    public List<LogStat> findByHour(String hour) {
        List<LogStat> result = logStats.stream()
                .filter(item -> item.time.equals(hour))
                .collect(Collectors.toList());
        return result;
    }
}
