/*
 * Key for collected activity that stamps the current hour and date when it is built, not when it
 * is used. Equals and hashCode use user name, hour and date together, so the same user acting in
 * two different hours gets two separate keys and two separate counts.
 */
package de.landevex.apps.confluence.ium.analytical;

import de.landevex.apps.confluence.ium.util.DateUtil;

import java.util.Date;
import java.util.Objects;

/**
 * Key of the collected user activity: user, day and hour of the action.
 */
public class UserReference {
    private final String userName;
    private final int hour;
    private final Date date;

    public UserReference(String userName) {
        this.userName = userName;
        this.hour = DateUtil.getCurrentHour();
        this.date = DateUtil.getDate();
    }

    public String getUserName() { return userName; }
    public int getHour() { return hour; }
    public Date getDate() { return date; }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof UserReference)) return false;
        UserReference that = (UserReference) o;
        // Objects.equals lets two references with a null user name match each other.
        return hour == that.hour && Objects.equals(userName, that.userName) && Objects.equals(date, that.date);
    }

    @Override
    public int hashCode() {
        return Objects.hash(userName, hour, date);
    }
}
