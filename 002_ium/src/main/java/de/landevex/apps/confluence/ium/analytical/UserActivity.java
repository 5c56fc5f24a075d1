/*
 * Holds four counters for one user in one hour in atomic integers, so several threads can add to
 * them without locks. Each inc method adds one and each getter reads the current value, starting
 * from zero.
 */
package de.landevex.apps.confluence.ium.analytical;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Counts of what happened to one user in one hour.
 */
public class UserActivity {
    private final AtomicInteger action = new AtomicInteger();
    private final AtomicInteger banned = new AtomicInteger();
    private final AtomicInteger activated = new AtomicInteger();
    private final AtomicInteger jobBanned = new AtomicInteger();

    public UserActivity() {
    }

    public void incAction() { action.incrementAndGet(); }
    public void incBanned() { banned.incrementAndGet(); }
    public void incActivated() { activated.incrementAndGet(); }
    public void incJobBanned() { jobBanned.incrementAndGet(); }

    public int getAction() { return action.get(); }
    public int getBanned() { return banned.get(); }
    public int getActivated() { return activated.get(); }
    public int getJobBanned() { return jobBanned.get(); }
}
