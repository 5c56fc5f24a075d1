/*
 * Keeps one pending access record per slug in a concurrent map, so a later lookup by slug finds
 * the group lists to enable and disable. Both add methods store an IntentRemoveAccess and replace
 * any earlier record for that slug. The one-argument form reads its group lists from DAO's static
 * getters. Callers walk a read-only view of the keys and fetch each record by key.
 */
package de.landevex.apps.bitbucket.ium.job.access;

import de.landevex.apps.bitbucket.ium.config.DAO;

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
    private ConcurrentMap<String, IUMBaseAccess> concurrentMap;

    public LandevexAccessMap() {
        this.concurrentMap = new ConcurrentHashMap<>();
    }


    public boolean add(String slug) {
        boolean isAdded = false;
        try {
            IntentRemoveAccess intentRemoveAccess = new IntentRemoveAccess(DAO.getIUMGroups(), DAO.getIUMGroupsDisabled());
            // A null slug makes ConcurrentHashMap throw; the exception is logged and the method
            // returns false.
            this.concurrentMap.put(slug, intentRemoveAccess);
            isAdded = true;
        } catch (Exception e) {
            LOG.error("Exception : " + e.getMessage(), e);
        }
        return isAdded;
    }

    public boolean add(String slug, String enableGroups, String disableGroups) {
        boolean isAdded = false;
        try {
            IntentRemoveAccess intentRemoveAccess = new IntentRemoveAccess(enableGroups, disableGroups);
            // Same rule as above: a null slug is logged and the method returns false, and an
            // existing entry is overwritten.
            this.concurrentMap.put(slug, intentRemoveAccess);
            isAdded = true;
        } catch (Exception e) {
            LOG.error("Exception : " + e.getMessage(), e);
        }
        return isAdded;
    }

    public boolean remove(String slug) {
        boolean isRemoved = false;
        try {
            // Returns true even when the slug was absent. Only a thrown exception, such as one for
            // a null slug, yields false.
            this.concurrentMap.remove(slug);
            isRemoved = true;
        } catch (Exception e) {
            LOG.error("Exception : " + e.getMessage(), e);
        }
        return isRemoved;
    }

    public Set<String> getKeys() {
        // The view is live, not a snapshot, so adds and removes made while iterating can show up
        // in it.
        return Collections.unmodifiableSet(this.concurrentMap.keySet());
    }

    public IUMBaseAccess getValue(String key) {
        return this.concurrentMap.get(key);
    }

}
