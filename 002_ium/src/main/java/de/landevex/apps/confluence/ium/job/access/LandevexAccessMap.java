/*
 * Keeps one pending group-change record per username in a concurrent map held by a Spring
 * component. Both add overloads store an IntentRemoveAccess and replace any earlier entry for that
 * name. remove deletes the entry, and readers walk getKeys and fetch each record with getValue.
 */
package de.landevex.apps.confluence.ium.job.access;

import de.landevex.apps.confluence.ium.config.DAO;

import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class LandevexAccessMap {

    private static final Logger LOG = LoggerFactory.getLogger(LandevexAccessMap.class);

    /**
     * ConcurrentHashMap rejects null keys and values, so add or remove with a null username throws
     * inside the try, is logged, and returns false.
     */
    private ConcurrentMap<String, IUMBaseAccess> concurrentMap = new ConcurrentHashMap<String, IUMBaseAccess>();

    public boolean add(String username) {
        try {
            if (LOG.isDebugEnabled()) {
                LOG.debug("Adding user " + username + " to concurrent map");
            }

            // Reads both group lists from the stored configuration at call time; an exception
            // while reading them is logged and returned as false, and the map stays unchanged.
            IntentRemoveAccess intentRemoveAccess = new IntentRemoveAccess(DAO.getIUMGroups(), DAO.getIUMGroupsDisabled());
            concurrentMap.put(username, intentRemoveAccess);
        } catch (Exception ex) {
            LOG.error("Exception : " + ex.getMessage(), ex);
            return false;
        }
        return true;

    }

    public boolean add(String username, String enableGroups, String disableGroups) {
        try {
            if (LOG.isDebugEnabled()) {
                LOG.debug("Adding user " + username + " to concurrent map");
            }

            IntentRemoveAccess intentRemoveAccess = new IntentRemoveAccess(enableGroups, disableGroups);
            concurrentMap.put(username, intentRemoveAccess);
        } catch (Exception ex) {
            LOG.error("Exception : " + ex.getMessage(), ex);
            return false;
        }
        return true;

    }

    public boolean remove(String username) {
        try {
            if (LOG.isDebugEnabled()) {
                LOG.debug("Removing user " + username + " from concurrent map");
            }
            concurrentMap.remove(username);
        } catch (Exception ex) {
            LOG.error("Exception : " + ex.getMessage(), ex);
            return false;
        }
        return true;

    }

    /**
     * The view is read-only but live: later additions and removals show through it, and iterating
     * it does not throw on concurrent changes.
     */
    public Set<String> getKeys() {
        return Collections.unmodifiableSet(concurrentMap.keySet());
    }


    /**
     * Returns null when the user has no pending entry.
     */
    public IUMBaseAccess getValue(String key) {
        return concurrentMap.get(key);
    }
}
