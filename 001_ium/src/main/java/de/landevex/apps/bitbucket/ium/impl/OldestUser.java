/*
 * Pairs a user with a time in epoch milliseconds and offers it as a Long or as a
 * java.sql.Timestamp. It also supplies a comparator that sorts such pairs from earliest to latest
 * time.
 */
package de.landevex.apps.bitbucket.ium.impl;

import com.atlassian.bitbucket.user.ApplicationUser;

import java.sql.Timestamp;
import java.util.Comparator;

public class OldestUser {
	public ApplicationUser user;
	public Long ts;
	
	/**
	 * Compares by ts, earliest first; if either side has a null ts the two count as equal, so a
	 * null time neither precedes nor follows anything.
	 */
	public static final Comparator<OldestUser> TIME_ASC_COMPARATOR = new Comparator<OldestUser>() {

		@Override
		public int compare(OldestUser o1, OldestUser o2) {
			if (o1.ts == null) {
				return 0;
			}
			if (o2.ts == null) {
				return 0;
			}
			return o1.ts.compareTo(o2.ts);
		}
	};

	public OldestUser(ApplicationUser user, long ts) {
		super();
		this.user = user;
		this.ts = ts;
	}

	public ApplicationUser getUser() {
		return user;
	}

	public void setUser(ApplicationUser user) {
		this.user = user;
	}

	public Long getTs() {
		return ts;
	}

	/**
	 * Builds a new Timestamp from the stored milliseconds on each call; a null ts makes the
	 * unboxing throw NullPointerException.
	 */
	public Timestamp getTimeStamp() {
		return new Timestamp(ts);
	}

	public void setTs(Long ts) {
		this.ts = ts;
	}
	
	
}
