/*
 * Immutable output row for one date and hour, built by CsvJobService from the two counts of a
 * PivotValue; the fourth constructor argument is stored as singleRole.
 */
package de.landevex.apps.confluence.logViewer.service;

public class PivotRow
{
    private String date;
    private int hour;
    private int confluenceUsers;
    private int singleRole;

    public PivotRow(String date, int hour, int confluenceUsers, int singleRole)
    {
        this.date = date;
        this.hour = hour;
        this.confluenceUsers = confluenceUsers;
        this.singleRole = singleRole;
    }

    public String getDate()
    {
        return date;
    }

    public int getHour()
    {
        return hour;
    }

    public int getConfluenceUsers()
    {
        return confluenceUsers;
    }

    public int getSingleRole()
    {
        return singleRole;
    }
}
