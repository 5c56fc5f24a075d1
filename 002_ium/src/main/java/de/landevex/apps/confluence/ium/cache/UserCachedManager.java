/*
 * Keeps Long values per String key in a cluster-wide Atlassian cache, with the same get, put,
 * delete, snapshot and clear operations as PropertyCachedManager. Each public method first calls
 * the synchronized getCache, which runs doInit when the cache field is null. doInit creates the
 * cache and registers the superclass listener. cleanup detaches the injected
 * UserCacheEntryAdapter. A missing cache makes the accessors log and return null, an empty map or
 * false.
 */
package de.landevex.apps.confluence.ium.cache;

import com.atlassian.cache.Cache;
import com.atlassian.cache.CacheEntryListener;
import com.atlassian.cache.CacheManager;
import com.atlassian.cache.CacheSettingsBuilder;
import com.atlassian.confluence.cluster.ClusterManager;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import de.landevex.apps.confluence.ium.config.DAO;

import jakarta.inject.Inject;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Component;

@Component("UserCachedManager")
public class UserCachedManager extends AbstractCachedManager<Long> {

    private static final Logger LOG = LoggerFactory.getLogger(PropertyCachedManager.class);

    /**
     * Null until doInit runs. getCache treats null as the signal to create the cache.
     */
    private Cache<String, Long> cache = null;

    /**
     * Held so that getCache can pass it to doInit and cleanup can remove it from the cache.
     */
    private UserCacheEntryAdapter<Long> userCacheEntryAdapter;

    @Inject
    public UserCachedManager(@Qualifier("UserCacheEntryAdapter") UserCacheEntryAdapter<Long> userCacheEntryAdapter, @ComponentImport ClusterManager clusterManager, @ComponentImport CacheManager cacheManager, @ComponentImport ApplicationContext applicationContext) {
        super(userCacheEntryAdapter, clusterManager, cacheManager, applicationContext);
        this.userCacheEntryAdapter = userCacheEntryAdapter;
    }

    @Override
    protected void doInit(CacheEntryListener<String, Long> cacheEntryListener) {
        if (LOG.isTraceEnabled()) {
            LOG.trace("Call PropertyCachedManager doInit ");
        }
        // The ".user2.cache" suffix keeps these entries apart from the property cache, which has
        // the same DAO prefix. The settings are the same: replicated by copy asynchronously, 1000
        // entries at most, no flush-all, and 30 minutes of idle time before an entry expires.
        cache = getCacheManager().getCache(DAO.class.getName() + ".user2.cache", null, new CacheSettingsBuilder()
                .remote()
                .maxEntries(1000)
                .unflushable()
                .replicateAsynchronously()
                .replicateViaCopy()
                .expireAfterAccess(30, TimeUnit.MINUTES)
                .build()
        );

        // With true, listener events carry the entry values, which UserCacheEntryAdapter logs.
        cache.addListener(getCacheEntryListener(), true);
    }

    /**
     * Entries survive this call; only the listener registration is removed.
     */
    @Override
    public void cleanup() {
        if (null != cache) {
            cache.removeListener(userCacheEntryAdapter);
        }
    }

    public Long getKeyValue(String key) {
        if (getCache() == null) {
            LOG.info("GET Cache=NULL[" + getClusterName() + "] for key=" + key);
            return null;
        }
        Long value = cache.get(key);
        if (LOG.isTraceEnabled()) {
            LOG.trace("GET Cache[" + cache.getName() + "],Node[" + getClusterName() + "] key=" + key + " value=" + (value != null ? value : "N/A"));
        }
        return value;
    }

    /**
     * Returns the value read back from the cache after the put, not the argument itself.
     */
    public Long setKeyValue(String key, Long value) {
        if (getCache() == null) {
            LOG.info("SET Cache=NULL[" + getClusterName() + "] for key=" + key);
            return null;
        }
        if (LOG.isTraceEnabled()) {
            LOG.trace("PUT Cache[" + cache.getName() + "],Node[" + getClusterName() + "] key=" + key + " value=" + value);
        }

        cache.put(key, value);

        return cache.get(key);
    }

    public void deleteKey(String key) {
        if (getCache() == null) {
            LOG.info("DELETE Cache=NULL[" + getClusterName() + "] for key=" + key);
            return;
        }
        if (LOG.isTraceEnabled()) {
            LOG.trace("DELETE Cache[" + cache.getName() + "][" + getClusterName() + "] key=" + key);
        }
        cache.remove(key);
    }

    /**
     * Snapshot in a fresh HashMap. A key listed by getKeys may expire before its get, which leaves
     * a null value in the map.
     */
    public Map<String, Long> getValues() {
        Map<String, Long> retVal = new HashMap<>();
        if (getCache() == null) {
            LOG.info("GET Cache=NULL[" + getClusterName() + "]");
            return retVal;
        }

        for (String key : cache.getKeys()) {
            Long cacheValue = cache.get(key);
            if (LOG.isTraceEnabled()) {
                LOG.info("GET Cache[" + cache.getName() + "][" + getClusterName() + "]" + (cacheValue == null ? "" : cacheValue));
            }
            retVal.put(key, cacheValue);
        }
        return retVal;
    }

    /**
     * false means no cache could be obtained; true means removeAll ran.
     */
    public boolean deleteValues() {
        if (getCache() == null) {
            LOG.info("DELETE Cache=NULL[" + getClusterName() + "]");
            return false;
        }
        cache.removeAll();
        return true;
    }

    /**
     * The lock means only one caller creates the cache when the field is null; later callers see
     * the field already set.
     */
    private synchronized Cache<String, Long> getCache() {
        if (cache == null) {
            LOG.info("RECREATE Cache=NULL[" + getClusterName() + "]");
            doInit(userCacheEntryAdapter);
        }
        return cache;
    }
}
