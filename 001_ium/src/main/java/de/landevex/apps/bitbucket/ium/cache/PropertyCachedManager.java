/*
 * Wraps one Atlassian cluster cache of string properties, named after DAO plus ".property.cache",
 * and offers get, put, delete, snapshot and clear on it. doInit builds the cache and is first
 * called by the base constructor; getCache calls it again if the field is still null. Every public
 * operation goes through getCache first and returns null, false or an empty map when no cache is
 * available. Node IDs from ClusterService appear only in log messages.
 */
package de.landevex.apps.bitbucket.ium.cache;

import com.atlassian.bitbucket.cluster.ClusterService;
import com.atlassian.cache.Cache;
import com.atlassian.cache.CacheSettingsBuilder;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import de.landevex.apps.bitbucket.ium.config.DAO;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Component;

@Component("PropertyCachedManager")
public class PropertyCachedManager extends AbstractCachedManager {
	private static final Logger LOG = LoggerFactory.getLogger(PropertyCachedManager.class);

	/**
	 * doInit assigns this during the super constructor. The field has no initializer, so that
	 * value survives the rest of construction; an explicit "= null" here would reset it
	 * afterwards.
	 */
	private Cache<String, String> cache;

	@Inject
	public PropertyCachedManager(@ComponentImport final ApplicationContext applicationContext,
			@ComponentImport final ClusterService clusterService) {
		super(applicationContext);
		this.clusterService  = clusterService;
	}

	/**
	 * Set only after super returns, so during the first doInit it is still null and getClusterName
	 * reports "Node".
	 */
	private ClusterService clusterService;

	protected void doInit() {
		if (LOG.isTraceEnabled()) {
			LOG.trace("Call PropertyCachedManager doInit ");
		}
		// Remote cache replicated across the cluster asynchronously by copy, capped at 1000
		// entries and excluded from flushes; entries expire 30 minutes after their last access.
		cache = getCacheManager().getCache(DAO.class.getName() + ".property.cache", null,
				new CacheSettingsBuilder().remote().maxEntries(1000).unflushable().replicateAsynchronously()
						.replicateViaCopy().expireAfterAccess(30, TimeUnit.MINUTES).build());

		// true asks for values in events, which the adapter needs in order to read the new
		// sideLicense.
		cache.addListener(propertyCacheEntryAdapter, true);
	}

	public void cleanup() {
		cache.removeListener(propertyCacheEntryAdapter);
	}

	public String getKeyValue(final String key) {
		
		if (getCache() == null) {
			if (LOG.isDebugEnabled()) {
				LOG.debug("GET GetKeyValue - Cache=NULL[" + getClusterName() + "] for key=" + key);
			}
			return null;
		}
		
		final String value = cache.get(key);
		if (LOG.isTraceEnabled()) {
			LOG.trace("GET GetKeyValue - Cache[" + cache.getName() + "],Node[" + getClusterName() + "] key=" + key
						+ " value=" + (value != null ? value : "N/A"));
		}
		return value;
	}

	public String setKeyValue(final String key, final String value) {
		if (getCache() == null) {
			if (LOG.isDebugEnabled()) {
				LOG.debug("SET SetKeyValue - Cache=NULL[" + getClusterName() + "] for key=" + key);
			}
			return null;
		}
		
		if (LOG.isTraceEnabled()) {
			LOG.trace("PUT SetKeyValue - Cache[" + cache.getName() + "],Node[" + getClusterName() + "] key=" + key
						+ " value=" + value);
		}
		
		cache.put(key, value);
		// Returns the value read back from the cache after the put, not the argument that was
		// passed in.
		return cache.get(key);
	}

	public void deleteKey(final String key) {
		if (getCache() == null) {
			if (LOG.isDebugEnabled()) {
				LOG.debug("DELETE Cache=NULL[" + getClusterName() + "] for key=" + key);
			}
			return;
		}		
		
		if (LOG.isTraceEnabled()) {
			LOG.trace("DELETE Cache[" + cache.getName() + "][" + getClusterName() + "] key=" + key);
		}		
		
		cache.remove(key);
	}

	public Map<String, String> getValues() {
		final Map<String, String> retVal = new HashMap<String, String>();
		if (getCache() == null) {
			if (LOG.isDebugEnabled()) {
				LOG.debug("GET GetValues - Cache=NULL[" + getClusterName() + "]");
			}
			return retVal;
		}
		String cacheValue;
		// Copies each key into a new HashMap; a key whose get returns null is still stored, with a
		// null value.
		for (final String key : cache.getKeys()) {
			cacheValue = cache.get(key);
			if (LOG.isTraceEnabled()) {
				LOG.trace("GET GetValues - Cache[" + cache.getName() + "][" + getClusterName() + "]" + (cacheValue == null ? "" : cacheValue));
			}
			retVal.put(key, cacheValue);
		}
		return retVal;
	}

	private Cache<String, String> getCache() {
		if (cache == null) {
			if(LOG.isDebugEnabled()) {
				LOG.debug("RECREATE Cache=NULL[" + getClusterName() + "]");
			}
			
			doInit();
		}
		return cache;
	}

	public boolean deleteValues() {
		if (getCache() == null) {
			if (LOG.isDebugEnabled()) {
				LOG.debug("DELETE Cache=NULL[" + getClusterName() + "]");
			}
			return false;
		}
		cache.removeAll();
		return true;
	}
	
	/**
	 * Falls back to "Node" when no ClusterService is set or when the lookup throws.
	 */
	public String getClusterName(){
		try {
			if(clusterService==null){
				return "Node";
			}
			return clusterService.getNodeId();
		} catch (Exception ex) {
			LOG.error("Exception " + ex.getMessage(), ex);
		}
		return "Node";
	}
	
	

}
