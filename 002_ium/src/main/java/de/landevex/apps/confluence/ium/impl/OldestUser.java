/*
 * Pairs a Confluence user with a millisecond timestamp and supplies a comparator that sorts
 * entries by that timestamp, earliest first. The constructor takes a primitive long, so ts is null
 * only after setTs(null).
 */
package de.landevex.apps.confluence.ium.impl;

import com.atlassian.confluence.user.ConfluenceUser;

import java.sql.Timestamp;
import java.util.Comparator;

public class OldestUser
{
    // entries without a timestamp are treated as equal to any other
    public final static Comparator<OldestUser> TIME_ASC_COMPARATOR = new Comparator<OldestUser>() {
        @Override
        public int compare(OldestUser o1, OldestUser o2) {
            if ( o1.ts == null ) return 0;
            if ( o2.ts == null ) return 0;
            // Long.compareTo yields ascending order, e.g. ts 1000 sorts before ts 2000.
            return o1.ts.compareTo(o2.ts);
        }
    };

    public ConfluenceUser user;
    public Long ts;

    public OldestUser(ConfluenceUser user, long ts)
    {
        this.user = user;
        this.ts = ts;
    }

    public ConfluenceUser getUser() {
        return user;
    }

    public void setUser(ConfluenceUser user) {
        this.user = user;
    }

    public Long getTs() {
        return ts;
    }

    public Timestamp getTimeStamp() {
        // Unboxes ts, so a null ts throws NullPointerException here.
        return new Timestamp(ts);
    }

    public void setTs(Long ts) {
        this.ts = ts;
    }


}
