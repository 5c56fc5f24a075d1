/*
 * Keeps one in-memory Entry per signed-in user name, counting each request and stamping its time.
 * It writes the entry to NAV_USER through NavUserRepository when more than 30 seconds have passed
 * since its last write, and again at logout. A write reuses the first stored row found for the
 * user and deletes the others. On the entry's first write, it adds the stored count to the
 * in-memory one. Each Entry is locked while it is updated or written, so concurrent requests of
 * one user are serialised.
 */
package de.landevex.apps.bitbucket.ium.servlet.filter;

import com.atlassian.bitbucket.user.ApplicationUser;

import de.landevex.apps.bitbucket.ium.model.NavUser;
import de.landevex.apps.bitbucket.ium.model.NavUserDTO;
import de.landevex.apps.bitbucket.ium.repository.NavUserRepository;

import java.util.Date;
import java.util.concurrent.ConcurrentHashMap;

import javax.inject.Inject;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Counts requests per signed-in user and keeps the last access in NAV_USER (one row per user),
 * written at most every 30 seconds per user. The inactivity features (clean job, queue eviction,
 * user management list) read that row.
 */
@Component
public class UserSessionTracker {

    private static final Logger LOG = LoggerFactory.getLogger(UserSessionTracker.class);

    /**
     * savedAt starts at 0, so a user's first request always writes. After that, a request 30,001
     * ms after the last write writes again, and one at exactly 30,000 ms does not.
     */
    static final long SAVE_INTERVAL_MS = 30 * 1000L;

    private final NavUserRepository navUserRepository;

    /**
     * Keyed by the remote user name. Entries are dropped only by safeRemove, so a user who never
     * logs out stays in the map.
     */
    private final ConcurrentHashMap<String, Entry> userRequestMap = new ConcurrentHashMap<>();

    private static final class Entry {
        final NavUserDTO navUser;
        /**
         * Time of the last write in milliseconds, read and changed only under the Entry's own
         * lock.
         */
        long savedAt;

        Entry(NavUserDTO navUser) {
            this.navUser = navUser;
        }
    }

    @Inject
    public UserSessionTracker(NavUserRepository navUserRepository) {
        this.navUserRepository = navUserRepository;
    }

    public void recordInteraction(HttpServletRequest request, HttpServletResponse response) {
        String userName = request.getRemoteUser();
        // Requests without a remote user are not tracked.
        if (userName == null) {
            return;
        }
        Date now = new Date();
        // computeIfAbsent creates at most one entry per name, even under concurrent first
        // requests. A new entry starts at count 0 and takes this request's time as its creation
        // time.
        Entry entry = userRequestMap.computeIfAbsent(userName, name -> {
            NavUserDTO dto = new NavUserDTO();
            dto.setUserName(name);
            dto.setRequestCount(0L);
            dto.setCreationTime(now);
            return new Entry(dto);
        });
        // The increment, the interval check and the write run under the entry lock, so two
        // requests cannot both see an expired savedAt and write twice. Other users are not
        // blocked.
        synchronized (entry) {
            entry.navUser.setRequestCount(entry.navUser.getRequestCount() + 1);
            entry.navUser.setLastAccessTime(now);
            if (now.getTime() - entry.savedAt > SAVE_INTERVAL_MS) {
                persist(entry.navUser);
                // savedAt advances even when persist only logged a failure, so a failed write is
                // retried after the next interval.
                entry.savedAt = now.getTime();
            }
        }
    }

    /** At logout: the user's last access is written and the entry dropped. */
    public void safeRemove(ApplicationUser user) {
        if (user == null) {
            return;
        }
        // The entry is removed before writing, so a request arriving meanwhile starts a fresh
        // entry with count 0.
        Entry entry = userRequestMap.remove(user.getName());
        if (entry != null) {
            synchronized (entry) {
                persist(entry.navUser);
            }
        }
    }

    private void persist(NavUserDTO navUserDTO) {
        try {
            NavUser[] navUsers = navUserRepository.getByUserName(navUserDTO.getUserName());
            if (navUsers != null && navUsers.length > 0) {
                // newest access first: keep that row, drop the others
                NavUser keep = navUsers[0];
                // Duplicate rows for one name are pruned on any write that finds them.
                if (navUsers.length > 1) {
                    navUserRepository.deleteOldestExceptUsers(navUserDTO.getUserName(), keep);
                }
                if (navUserDTO.getID() == null && keep.getRequestCount() != null) {
                    // first write since start: continue the stored count
                    navUserDTO.setRequestCount(navUserDTO.getRequestCount() + keep.getRequestCount());
                }
                // Keeping the ID makes later writes of this entry skip the count merge. Example:
                // with a stored count of 40 and 3 requests before the first write, 43 is written,
                // and later writes carry the running in-memory total.
                navUserDTO.setID(navUserRepository.update(keep, navUserDTO).getID());
            } else {
                // No row yet, so a new one is saved with the in-memory count.
                navUserDTO.setID(navUserRepository.save(navUserDTO).getID());
            }
        } catch (Exception e) {
            // Failures are logged and not thrown, so the caller's request goes on.
            LOG.error("Exception recording access of " + navUserDTO.getUserName() + ": " + e.getMessage(), e);
        }
    }
}
