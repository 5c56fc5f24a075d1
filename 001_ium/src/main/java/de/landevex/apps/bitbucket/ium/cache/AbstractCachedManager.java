/*
 * Base class for cache-backed managers. The constructor requires a Spring ApplicationContext,
 * takes the shared PropertyCacheEntryAdapter from it (falling back to ComponentLocator), and then
 * calls the subclass hook doInit. Because doInit runs inside this constructor, a subclass's own
 * constructor body has not run yet when the hook executes. getCacheManager looks up the Atlassian
 * CacheManager on first use and keeps it so subclasses can build their caches from it.
 */
package de.landevex.apps.bitbucket.ium.cache;

import com.atlassian.cache.CacheManager;
import com.atlassian.sal.api.component.ComponentLocator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationContext;

public abstract class AbstractCachedManager {
	private static final Logger LOG = LoggerFactory.getLogger(AbstractCachedManager.class);
	private ApplicationContext applicationContext;
	private CacheManager cacheManager;
	/**
	 * Protected so subclasses can register it as a listener on their caches; it is set once, in
	 * the constructor.
	 */
	protected PropertyCacheEntryAdapter propertyCacheEntryAdapter = null;

	public AbstractCachedManager(final ApplicationContext applicationContext) {
		this.applicationContext = applicationContext;
		if (this.applicationContext == null) {
			throw new IllegalStateException("Error, possible  plugin should not start correct");
		}
		if (propertyCacheEntryAdapter == null) {
			propertyCacheEntryAdapter = applicationContext.getBean(PropertyCacheEntryAdapter.class);
		}
		if (propertyCacheEntryAdapter == null) {
			propertyCacheEntryAdapter = (PropertyCacheEntryAdapter) ComponentLocator
					.getComponent(PropertyCacheEntryAdapter.class);
		}
		if (propertyCacheEntryAdapter == null) {
			throw new IllegalStateException("Error, possible  plugin should not start correct");
		}
		doInit();
	}

	private ApplicationContext getApplicationContext() {
		if (applicationContext == null) {
			throw new IllegalStateException("Plugin does not start correct");
		}
		return applicationContext;
	}

	/**
	 * Any lookup failure is logged at info level and turned into null instead of being thrown.
	 */
	private <T> T getBean(final Class<T> beanClazz) {
		try {
			return ComponentLocator.getComponent(beanClazz);
		} catch (Exception e) {
			LOG.info("NoSuchBeanDefinitionException " + e.getMessage(), e);
		}
		return null;
	}

	protected abstract void doInit();

	/**
	 * Keeps the first successful lookup; if a lookup fails, the field stays null, so the next call
	 * tries again.
	 */
	public CacheManager getCacheManager() {
		if (cacheManager != null) {
			return cacheManager;
		} else {
			cacheManager = getBean(CacheManager.class);
			if (cacheManager != null) {
				LOG.info("CacheManager - class " + cacheManager.getClass().getName());
				return cacheManager;
			}
		}
		return null;
	}
}
