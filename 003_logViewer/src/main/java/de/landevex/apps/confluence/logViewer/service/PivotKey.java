/*
 * Immutable hash key for one date and hour bucket. Both equals and hashCode use date and hour, so
 * two keys with the same date text and hour 14 match; date must be non-null, since both methods
 * call it.
 */
package de.landevex.apps.confluence.logViewer.service;

public class PivotKey {
    private final String date;
    private final int hour;

    public PivotKey(String date, int hour)
    {
        this.date = date;
        this.hour = hour;
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o)
        {
            return true;
        }
        if (!(o instanceof PivotKey))
        {
            return false;
        }
        PivotKey pk = (PivotKey) o;
        return hour == pk.hour && date.equals(pk.date);
    }

    @Override
    public int hashCode()
    {
        return date.hashCode() * 31 + hour;
    }

    public String getDate()
    {
        return date;
    }

    public int getHour()
    {
        return hour;
    }
}
