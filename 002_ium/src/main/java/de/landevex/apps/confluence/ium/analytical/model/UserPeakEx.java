package de.landevex.apps.confluence.ium.analytical.model;

import java.util.Date;

/**
 * A user peak of one hour of a day.
 */
public class UserPeakEx extends UserPeak {
    private int hour;

    public UserPeakEx(Date date, int hour, int peakUsers, int peakBanned) {
        super(date, peakUsers, peakBanned);
        this.hour = hour;
    }

    public int getHour() {
        return hour;
    }
}
