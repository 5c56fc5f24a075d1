/*
 * Holds one parsed access entry: user, date, raw time text, path and two role flags, with the time
 * also parsed once into a LocalTime. Equality and hashing look only at confluenceRole, user, date
 * and the hour part of the time, so entries in the same hour for the same user collapse in
 * hash-based collections just as CMP_LS_60 collapses them in sorted ones.
 */
package de.landevex.apps.confluence.logViewer.log;

import de.landevex.apps.confluence.logViewer.utils.ParseUtils;

import java.time.LocalTime;
import java.util.Objects;

public class LogStat
{
    public String user;
    public String time;
    public String date;
    public String path;
    public boolean confluenceRole;
    public boolean iumRole;

    public LocalTime parsedTime;

    public LogStat(String user, String date, String time, String path)
    {
        this.user = user;
        this.date = date;
        this.time = time;
        this.path = path;
        // Parsing happens only here; assigning the public time field later does not update
        // parsedTime.
        this.parsedTime = ParseUtils.safeParseLocalTime(time);
    }

    public LogStat(String user, String date, String time, String path, boolean confluenceRole, boolean iumRole)
    {
        this(user, date, time, path);
        this.confluenceRole = confluenceRole;
        this.iumRole = iumRole;
    }

    public String getUser()
    {
        return user;
    }

    public String getTime()
    {
        return time;
    }

    /**
     * Returns the text before the first colon: "14:05:09" gives "14", "1405" is returned whole,
     * and null or empty gives "".
     */
    public String getShortTime()
    {
        int index;
        if (time == null || time.length() == 0)
        {
            return "";
        }
        index = time.indexOf(":");
        if (index == -1)
        {
            return time;
        }
        else
        {
            return time.substring(0, index);
        }
    }


    public String getDate()
    {
        return date;
    }

    public String getPath()
    {
        return path;
    }

    public boolean isConfluenceRole()
    {
        return confluenceRole;
    }

    public void setConfluenceRole(boolean confluenceRole)
    {
        this.confluenceRole = confluenceRole;
    }

    @Override
    public boolean equals(Object o)
    {
        // Uses getClass, so an instance of a subclass never equals a plain LogStat.
        if (o == null || getClass() != o.getClass()) return false;
        LogStat logStat = (LogStat) o;
        return confluenceRole == logStat.confluenceRole &&
                Objects.equals(user, logStat.user) &&
                Objects.equals(getShortTime(), logStat.getShortTime()) &&
                Objects.equals(date, logStat.date);
    }

    @Override
    public int hashCode()
    {
        // Combines the same four values that equals compares, so equal stats share a hash code.
        int result = Objects.hashCode(user);
        result = 31 * result + Objects.hashCode(getShortTime());
        result = 31 * result + Objects.hashCode(date);
        result = 31 * result + Boolean.hashCode(confluenceRole);
        return result;
    }

    @Override
    public String toString()
    {
        return "LogStat{" +
                "user='" + user + '\'' +
                ", time='" + time + '\'' +
                ", date='" + date + '\'' +
                ", path='" + path + '\'' +
                ", confluenceRole=" + confluenceRole +
                '}';
    }
}
