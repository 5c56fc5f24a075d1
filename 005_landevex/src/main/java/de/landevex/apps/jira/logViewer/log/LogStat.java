/*
 * Holds one access record: user, date, time text, path and two role flags. Equality and hash use
 * user, date, the hour part of the time and both flags. Records from the same user in the same
 * hour with the same roles are therefore equal, whatever their path or minutes.
 */
package de.landevex.apps.jira.logViewer.log;

import de.landevex.apps.jira.logViewer.utils.ParseUtils;

import java.time.LocalTime;
import java.util.Objects;

/**
 * Class to define a LogStatistic item
 */
public class LogStat {
    public String user;
    public String time;
    public String date;
    public String path;
    public boolean jiraRole;
    public boolean jsmRole;

    /**
     * Parsed once in the constructor from time; later changes to time do not update it.
     */
    public LocalTime parsedTime;

    public LogStat(String user, String date, String time, String path) {
        this.user = user;
        this.date = date;
        this.time = time;
        this.path = path;
        this.jiraRole = false;
        this.jsmRole = false;
        this.parsedTime = ParseUtils.safeParseLocalTime(time);
    }

    public LogStat(String user, String date, String time, String path, boolean jiraRole, boolean jsmRole) {
        this(user, date, time, path);
        this.jiraRole = jiraRole;
        this.jsmRole = jsmRole;
    }

    public void setJiraRole(boolean jiraRole) {
        this.jiraRole = jiraRole;
    }

    public void setJsmRole(boolean jsmRole) {
        this.jsmRole = jsmRole;
    }

    public String getUser() {
        return user;
    }

    public String getTime() {
        return time;
    }

    /**
     * Returns the text before the first colon; e.g. 09:15:00 gives 09. Null or empty input gives
     * empty text, and text without a colon is returned whole.
     */
    public String getShortTime() {
        if (time == null || time.length() == 0) {
            return "";
        }
        int index = time.indexOf(":");
        if (index == -1) {
            return time;
        }
        return time.substring(0, index);
    }

    public String getDate() {
        return date;
    }

    public String getPath() {
        return path;
    }

    public boolean isJiraRole() {
        return jiraRole;
    }

    public boolean isJsmRole() {
        return jsmRole;
    }

    @Override
    public boolean equals(Object o) {
        // Path and the minutes and seconds of time are left out, matching hashCode.
        if (o == null || getClass() != o.getClass()) return false;
        LogStat logStat = (LogStat) o;
        return jiraRole == logStat.jiraRole && jsmRole == logStat.jsmRole && Objects.equals(user, logStat.user) && Objects.equals(getShortTime(), logStat.getShortTime()) && Objects.equals(date, logStat.date);
    }

    @Override
    public int hashCode() {
        // Combines the same five values that equals compares, so equal records share a hash.
        int result = Objects.hashCode(user);
        result = 31 * result + Objects.hashCode(getShortTime());
        result = 31 * result + Objects.hashCode(date);
        result = 31 * result + Boolean.hashCode(jiraRole);
        result = 31 * result + Boolean.hashCode(jsmRole);
        return result;
    }

    @Override
    public String toString() {
        return "LogStat{" +
                "user='" + user + '\'' +
                ", time='" + time + '\'' +
                ", date='" + date + '\'' +
                ", path='" + path + '\'' +
                ", jiraRole=" + jiraRole +
                ", jsmRole=" + jsmRole +
                '}';
    }
}
