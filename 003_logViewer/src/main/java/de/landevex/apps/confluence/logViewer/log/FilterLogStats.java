/*
 * Collects LogStat entries into a sorted set whose comparator decides which entries count as
 * duplicates. With CMP_LS_60 the set keeps one entry per role flag, user, hour and date, so adding
 * all stats of a log leaves at most one per user per hour.
 */
package de.landevex.apps.confluence.logViewer.log;

import java.util.Collection;
import java.util.Comparator;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;

public class FilterLogStats
{
    /**
     * Treats log stats with the same role, user, date and hour as equal.
     */
    public static final Comparator<LogStat> CMP_LS_60 = new Comparator<LogStat>()
    {
        // Returns true when both times are null or when the text before each first colon matches;
        // a time with no colon never matches, not even itself.
        private boolean compareTimes(String time1, String time2)
        {
            int index1;
            int index2;
            String hour1;
            String hour2;
            if (time1 == null && time2 == null)
            {
                return true;
            }
            else if (time1 == null || time2 == null)
            {
                return false;
            }
            else
            {
                index1 = time1.indexOf(":");
                index2 = time2.indexOf(":");
                if (index1 == -1 || index2 == -1)
                {
                    return false;
                }
                else
                {
                    hour1 = time1.substring(0, index1);
                    hour2 = time2.substring(0, index2);
                    return Objects.equals(hour1, hour2);
                }
            }
        }


        // Null sorts before non-null. Non-null pairs are ordered by role flag, user, hour and date,
        // giving 0 only when all match. The iumRole flag and path are ignored.
        @Override
        public int compare(LogStat ls1, LogStat ls2)
        {
            if (ls1 == ls2)
            {
                return 0;
            }else if(ls1 == null)
            {
                return -1;
            }
            else if(ls2 == null)
            {
                return 1;
            }
            else
            {
              int c = Boolean.compare(ls1.confluenceRole, ls2.confluenceRole);
              c = c != 0 ? c : String.valueOf(ls1.user).compareTo(String.valueOf(ls2.user));
              // When compareTimes finds the hours equal, c stays 0; otherwise the short times are
              // compared as strings, so "9" sorts after "10".
              c = c != 0 || compareTimes(ls1.time, ls2.time) ? c : ls1.getShortTime().compareTo(ls2.getShortTime());
              return c != 0 ? c : String.valueOf(ls1.date).compareTo(String.valueOf(ls2.date));
            }
        }
    };

    /**
     * Backed by a TreeSet, so add keeps the first of two entries the comparator calls equal and
     * drops the later one.
     */
    private Set<LogStat> filterlogStatatistics;

    public FilterLogStats(Comparator<LogStat> comparator)
    {
        this.filterlogStatatistics = new TreeSet<>(comparator);
    }

    /**
     * Returns the live set, so changes made through it affect later adds.
     */
    public Set<LogStat> getFilterlogStatatistics()
    {
        return filterlogStatatistics;
    }


    public void addAll(Collection<LogStat> logStats)
    {
        filterlogStatatistics.addAll(logStats);
    }


    public void add(LogStat logStat)
    {
        filterlogStatatistics.add(logStat);
    }
}
