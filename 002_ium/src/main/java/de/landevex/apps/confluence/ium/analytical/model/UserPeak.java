/*
 * Holds a date together with the peak user count and peak banned count recorded for it. getDay
 * derives the day number from that date through DateUtil.
 */
package de.landevex.apps.confluence.ium.analytical.model;

import de.landevex.apps.confluence.ium.util.DateUtil;

import java.util.Date;

public class UserPeak {
    private Date date;
    private int peakUsers;
    private int peakBanned;

    public UserPeak(Date date, int peakUsers, int peakBanned) {
        this.date = date;
        this.peakUsers = peakUsers;
        this.peakBanned = peakBanned;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public int getPeakUsers() {
        return peakUsers;
    }

    public void setPeakUsers(int peakUsers) {
        this.peakUsers = peakUsers;
    }

    public int getPeakBanned() {
        return peakBanned;
    }

    public void setPeakBanned(int peakBanned) {
        this.peakBanned = peakBanned;
    }

    /**
     * The day number is recomputed from the current date field on every call, so it follows any
     * later setDate.
     */
    public int getDay() {
        return DateUtil.getDayFromDate(date);
    }
}
