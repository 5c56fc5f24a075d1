/*
 * Shared setup for managers whose cache entries have String keys and values of type T. The
 * constructor stores a cache entry listener and keeps the cluster manager only on a clustered
 * node. It then hands the listener to the subclass through doInit before returning.
 * getCacheManager finds a CacheManager on first use and stores it for later calls, and
 * getClusterName gives subclasses a node label.
 */
package de.landevex.apps.confluence.ium.cache;

import com.atlassian.cache.CacheEntryListener;
import com.atlassian.cache.CacheManager;
import com.atlassian.cache.ehcache.EhCacheManager;
import com.atlassian.confluence.cluster.ClusterManager;
import com.atlassian.sal.api.component.ComponentLocator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationContext;

public abstract class AbstractCachedManager<T> {

    private static final Logger LOG = LoggerFactory.getLogger(AbstractCachedManager.class);

    private ApplicationContext applicationContext;

    private CacheManager cacheManager;

    private ClusterManager clusterManager;

    /**
     * A null passed in here makes the constructor fetch a CacheEntryListener bean from the Spring
     * context instead.
     */
    protected CacheEntryListener<String, T> cacheEntryListener = null;

    /**
     * clusterManager must be non-null because isClustered is called on it directly. A null
     * applicationContext aborts with IllegalStateException, but only after the other fields have
     * been assigned.
     */
    public AbstractCachedManager(CacheEntryListener<String, T> cacheEntryListener, ClusterManager clusterManager, CacheManager cacheManager, ApplicationContext applicationContext) {
        this.applicationContext = applicationContext;
        this.cacheEntryListener = cacheEntryListener;
        this.clusterManager = clusterManager.isClustered() ? clusterManager : null;
        if (this.applicationContext == null) {
            throw new IllegalStateException("Error, possible  plugin should not start correct");
        }
        if (this.cacheEntryListener == null) {
            this.cacheEntryListener = applicationContext.getBean(CacheEntryListener.class);
        }
        // doInit runs inside this superclass constructor, so a subclass's own field initializers
        // and constructor body have not run yet when it is called.
        doInit(this.cacheEntryListener);
    }

    private ApplicationContext getApplicationContext() {
        if (applicationContext == null) {
            throw new IllegalStateException("Plugin does not start correct");
        }
        return applicationContext;
    }

    /**
     * Any exception from the component lookup, not just a missing bean, is logged at info level
     * and turned into null, which getCacheManager treats as the signal to fall back.
     */
    private <S> S getBean(final Class<S> beanClazz) {
        try {
            return ComponentLocator.getComponent(beanClazz);
        } catch (final Exception e) {
            LOG.info("NoSuchBeanDefinitionException " + e.getMessage(), e);
            return null;
        }
    }

    /**
     * Works in three steps: reuse the stored manager, else look one up as a component, else create
     * a new EhCacheManager. Whichever is found is stored, so later calls skip the lookup.
     */
    public CacheManager getCacheManager() {
        if (cacheManager != null) {
            return cacheManager;
        }
        cacheManager = getBean(CacheManager.class);
        if (cacheManager != null) {
            LOG.info("CacheManager - class " + cacheManager.getClass().getName());
            return cacheManager;
        }
        cacheManager = new EhCacheManager();
        LOG.info("CacheManager" + "- class " + cacheManager.getClass().getName());
        return cacheManager;
    }

    public CacheEntryListener<String, T> getCacheEntryListener() {
        return cacheEntryListener;
    }

    public abstract void cleanup();

    protected abstract void doInit(CacheEntryListener<String, T> cacheEntryListener);

    /**
     * Returns "Node" when the node was not clustered at construction or when reading cluster
     * information throws. Otherwise it returns the cluster's name.
     */
    protected String getClusterName() {
        try {
            if (clusterManager == null) {
                return "Node";
            }
            return clusterManager.getClusterInformation().getName();
        } catch (Exception ex) {
            LOG.error("Exception " + ex.getMessage(), ex);
        }
        return "Node";
    }

}
