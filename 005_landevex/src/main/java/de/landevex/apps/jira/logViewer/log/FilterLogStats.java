package de.landevex.apps.jira.logViewer.log;

import java.util.Collection;
import java.util.Comparator;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;

public class FilterLogStats {
    /**
     * Two stats compare equal when roles, user, date and hour match. The hour is the text before
     * the first ':', so "09:15:00" and "09:59:59" share "09". Other pairs are ordered by user,
     * date, hour and roles, so the TreeSet finds duplicates.
     */
    public static final Comparator<LogStat> CMP_LS_60 = new Comparator<LogStat>() {
        @Override
        public int compare(LogStat ls1, LogStat ls2) {
            if (ls1 == ls2) {
                return 0;
            }
            if (ls1 == null) {
                return -1;
            }
            if (ls2 == null) {
                return 1;
            }

            Comparator<String> s = Comparator.nullsFirst(Comparator.naturalOrder());
            int c = s.compare(ls1.user, ls2.user);
            c = c != 0 ? c : s.compare(ls1.date, ls2.date);
            c = c != 0 ? c : s.compare(ls1.getShortTime(), ls2.getShortTime());
            c = c != 0 ? c : Boolean.compare(ls1.jiraRole, ls2.jiraRole);
            return c != 0 ? c : Boolean.compare(ls1.jsmRole, ls2.jsmRole);
        }
    };

    private Set<LogStat> filterlogStatatistics;

    /**
     * Duplicates are decided by the comparator alone, not by LogStat.equals.
     */
    public FilterLogStats(Comparator<LogStat> comparator) {
        filterlogStatatistics = new TreeSet<>(comparator);
    }

    public Set<LogStat> getFilterlogStatatistics() {
        return filterlogStatatistics;
    }

    public void addAll(Collection<LogStat> logStats) {
        filterlogStatatistics.addAll(logStats);
    }

    public void add(LogStat logStat) {
        filterlogStatatistics.add(logStat);
    }


}
