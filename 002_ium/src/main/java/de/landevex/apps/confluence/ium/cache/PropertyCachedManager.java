/*
 * Keeps string properties in a cluster-wide Atlassian cache and offers get, put, delete, snapshot
 * and clear operations on it. Each public method first calls the synchronized getCache, which runs
 * doInit when the cache field is still null, then works on that field directly. doInit builds the
 * cache and attaches the listener returned by getCacheEntryListener. cleanup detaches the injected
 * PropertyCacheEntryAdapter. When no cache can be obtained, every accessor logs and returns a
 * neutral result: null, an empty map, false or nothing.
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

@Component("PropertyCachedManager")
public class PropertyCachedManager extends AbstractCachedManager<String> {

    private static final Logger LOG = LoggerFactory.getLogger(PropertyCachedManager.class);

    /**
     * Set only by doInit. It stays null until the first getCache call or an init elsewhere, and
     * getCache reads that null as the sign to build the cache.
     */
    private Cache<String, String> cache = null;

    /**
     * Kept here so getCache can hand it to doInit and cleanup can detach it.
     */
    private PropertyCacheEntryAdapter<String> propertyCacheEntryAdapter;

    @Inject
    public PropertyCachedManager(@Qualifier("PropertyCacheEntryAdapter") PropertyCacheEntryAdapter<String> propertyCacheEntryAdapter, @ComponentImport ClusterManager clusterManager, @ComponentImport CacheManager cacheManager, @ComponentImport ApplicationContext applicationContext) {
        super(propertyCacheEntryAdapter, clusterManager, cacheManager, applicationContext);
        this.propertyCacheEntryAdapter = propertyCacheEntryAdapter;
    }

    @Override
    protected void doInit(CacheEntryListener<String, String> cacheEntryListener) {
        if (LOG.isTraceEnabled()) {
            LOG.trace("Call PropertyCachedManager doInit ");
        }
        // The name is built from the DAO class name, so every node asks for the same shared cache.
        // Settings: remote, asynchronously replicated by copying values, at most 1000 entries,
        // left out of flush-all, and each entry dropped 30 minutes after its last access.
        cache = getCacheManager().getCache(DAO.class.getName() + ".property2.cache", null, new CacheSettingsBuilder()
                .remote()
                .maxEntries(1000)
                .unflushable()
                .replicateAsynchronously()
                .replicateViaCopy()
                .expireAfterAccess(30, TimeUnit.MINUTES)
                .build());

        // The true flag asks the cache to include values in the events it sends to the listener.
        cache.addListener(getCacheEntryListener(), true);
    }

    /**
     * Only the listener is detached; the entries stay in the shared cache.
     */
    @Override
    public void cleanup() {
        if (null != cache) {
            cache.removeListener(propertyCacheEntryAdapter);
        }
    }

    public String getKeyValue(String key) {
        if (getCache() == null) {
            LOG.info("GET Cache=NULL[" + getClusterName() + "] for key=" + key);
            return null;
        }
        String value = cache.get(key);
        if (LOG.isTraceEnabled()) {
            LOG.trace("GET Cache[" + cache.getName() + "],Node[" + getClusterName() + "] key=" + key + " value=" + (value != null ? value : "N/A"));
        }
        return value;
    }

    /**
     * The value is read back after the put, so the caller gets what the cache holds for the key
     * now.
     */
    public String setKeyValue(String key, String value) {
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
     * Copies the entries into a new HashMap, so later cache changes don't show up in the result.
     * An entry can expire or be removed between getKeys and get, so the map may hold a null value
     * for such a key.
     */
    public Map<String, String> getValues() {
        Map<String, String> retVal = new HashMap<>();
        if (getCache() == null) {
            LOG.info("GET Cache=NULL[" + getClusterName() + "]");
            return retVal;
        }

        for (String key : cache.getKeys()) {
            String cacheValue = cache.get(key);
            if (LOG.isTraceEnabled()) {
                LOG.info("GET Cache[" + cache.getName() + "][" + getClusterName() + "]" + (cacheValue == null ? "" : cacheValue));
            }
            retVal.put(key, cacheValue);
        }
        return retVal;
    }

    /**
     * Returns false only when no cache could be obtained; otherwise every entry is removed.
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
     * Synchronized so that two threads that both see a null field cannot both run doInit.
     */
    private synchronized Cache<String, String> getCache() {
        if (cache == null) {
            LOG.info("RECREATE Cache=NULL[" + getClusterName() + "]");
            doInit(propertyCacheEntryAdapter);
        }
        return cache;
    }

}
