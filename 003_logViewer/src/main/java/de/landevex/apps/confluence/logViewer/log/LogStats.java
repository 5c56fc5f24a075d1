/*
 * Keeps a mutable list of LogStat entries and filters it by user, date or time, each filter in a
 * static form taking any list and an instance form using the held list. Every filter returns a new
 * list in input order and leaves the source unchanged.
 */
package de.landevex.apps.confluence.logViewer.log;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

public class LogStats
{
    public List<LogStat> logStats = new ArrayList<>();

    public void emptyLogStats()
    {
        // Replaces the list instead of clearing it, so a list obtained earlier keeps its entries.
        logStats = new ArrayList<>();
    }

    public static List<LogStat> findByName(String name, List<LogStat> logStats)
    {
        List<LogStat> result = logStats.stream()
                .filter(item -> item.user.equals(name))
                .collect(Collectors.toList());
        return result;
    }

    public List<LogStat> findByName(String name)
    {
        List<LogStat> result = logStats.stream()
                .filter(item -> item.user.equals(name))
                .collect(Collectors.toList());
        return result;
    }

    public static List<LogStat> findByDate(String date, List<LogStat> logStats)
    {
        List<LogStat> result = logStats.stream()
                .filter(item -> item.date.equals(date))
                .collect(Collectors.toList());
        return result;
    }

    public List<LogStat> findByDate(String date)
    {
        List<LogStat> result = logStats.stream()
                .filter(item -> item.date.equals(date))
                .collect(Collectors.toList());
        return result;
    }

    public static List<LogStat> findByHour(String hour, List<LogStat> logStats)
    {
        // Matches the whole time string exactly; an entry with a null time throws
        // NullPointerException here, as a null user or date does in the other filters.
        List<LogStat> result = logStats.stream()
                .filter(item -> item.time.equals(hour))
                .collect(Collectors.toList());
        return result;
    }

    public List<LogStat> findByHour(String hour)
    {
        List<LogStat> result = logStats.stream()
                .filter(item -> item.time.equals(hour))
                .collect(Collectors.toList());
        return result;
    }
}
