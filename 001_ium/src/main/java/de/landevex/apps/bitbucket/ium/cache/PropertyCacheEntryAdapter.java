/*
 * Listens to the replicated property cache and acts only on the "sideLicense" key. When that entry
 * is added or updated on any node, the new value is pushed into DAO and into
 * ConditionEvaluatorIUMImpl's static state, so every node receiving the event refreshes its
 * license. Evict and remove events are only logged. PropertyCachedManager registers this listener
 * with values included, so events carry the old and new values.
 */
package de.landevex.apps.bitbucket.ium.cache;

import com.atlassian.cache.CacheEntryEvent;
import com.atlassian.cache.CacheEntryListener;

import de.landevex.apps.bitbucket.ium.conditions.ConditionEvaluatorIUMImpl;
import de.landevex.apps.bitbucket.ium.config.DAO;
import de.landevex.apps.bitbucket.ium.job.JobClusterService;

import java.lang.reflect.Field;
import java.util.Date;

import javax.annotation.Nonnull;
import javax.inject.Inject;

import org.apache.commons.lang3.reflect.FieldUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component("PropertyCacheEntryAdapter")
public class PropertyCacheEntryAdapter implements CacheEntryListener<String, String> {

	private static final Logger LOG = LoggerFactory.getLogger(PropertyCacheEntryAdapter.class);

	private final JobClusterService jobClusterService;

	@Inject
	public PropertyCacheEntryAdapter(final JobClusterService jobClusterService) {
		super();
		this.jobClusterService = jobClusterService;
	}

	@Override
	public void onAdd(@Nonnull CacheEntryEvent<String, String> cacheEntryEvent) {

		// instanceof is false for null, so an event with a missing key or value is ignored before
		// anything dereferences it.
		if (!(cacheEntryEvent.getKey() instanceof String) || !(cacheEntryEvent.getValue() instanceof String)) {
			return;
		}
		if (LOG.isDebugEnabled()) {
			LOG.debug("CacheEntryEvent onAdd " + cacheEntryEvent.getKey() + " old=" + cacheEntryEvent.getOldValue()
					+ " new=" + cacheEntryEvent.getValue());
		}

		// The key match ignores case, so "SIDELICENSE" triggers the same refresh.
		if (cacheEntryEvent.getKey().equalsIgnoreCase("sideLicense")) {
			if (LOG.isDebugEnabled()) {
				LOG.debug("[PropertyCacheEntryAdapter] receive sideLicense= [" + cacheEntryEvent.getKey() + "] value="
						+ cacheEntryEvent.getValue());
			}
			final String sideLicense = (String) cacheEntryEvent.getValue();
			// Order matters: DAO is updated first, then the evaluator's copy is cleared and set
			// again. Any exception is logged and swallowed, so a failure in an earlier step skips
			// the later ones, and the cache never sees the error.
			try {
				DAO.updateSideLicense(sideLicense);
				ConditionEvaluatorIUMImpl.deleteSideLicense();
				ConditionEvaluatorIUMImpl.setSideLicense(sideLicense);
				LOG.info("[PropertyCacheEntryAdapter] update sideLicense " + new Date());
			} catch (Exception ex) {
				LOG.error("Exception " + ex.getMessage(), ex);
			}

		}
	}

	@Override
	public void onEvict(@Nonnull CacheEntryEvent<String, String> cacheEntryEvent) {
		if (LOG.isDebugEnabled()) {
			LOG.debug("CacheEntryEvent onEvict " + cacheEntryEvent.getKey() + " old=" + cacheEntryEvent.getOldValue()
					+ " new=" + cacheEntryEvent.getValue());
		}

	}

	@Override
	public void onRemove(@Nonnull CacheEntryEvent<String, String> cacheEntryEvent) {
		if (LOG.isDebugEnabled()) {
			LOG.debug("CacheEntryEvent onRemove " + cacheEntryEvent.getKey() + " old=" + cacheEntryEvent.getOldValue()
					+ " new=" + cacheEntryEvent.getValue());
		}
	}

	@Override
	public void onUpdate(@Nonnull CacheEntryEvent<String, String> cacheEntryEvent) {
		if (LOG.isDebugEnabled()) {
			LOG.debug("CacheEntryEvent onUpdate " + cacheEntryEvent.getKey() + " old=" + cacheEntryEvent.getOldValue()
					+ " new=" + cacheEntryEvent.getValue());
			LOG.debug("CacheEntryEvent onUpdate " + cacheEntryEvent.getKey() + " new="
					+ cacheEntryEvent.getValue().getClass().getName());
		}

		// Runs the same sideLicense refresh as onAdd, so a value replaced on another node reaches
		// this node as well.
		if (cacheEntryEvent.getKey().equalsIgnoreCase("sideLicense")) {
			if (LOG.isDebugEnabled()) {
				LOG.debug("[PropertyCacheEntryAdapter] receive sideLicense= [" + cacheEntryEvent.getKey() + "] value="
						+ cacheEntryEvent.getValue());
			}
			final String sideLicense = (String) cacheEntryEvent.getValue();
			try {
				DAO.updateSideLicense(sideLicense);
				ConditionEvaluatorIUMImpl.deleteSideLicense();
				ConditionEvaluatorIUMImpl.setSideLicense(sideLicense);
				LOG.info("[PropertyCacheEntryAdapter] update sideLicense " + new Date());
			} catch (Exception ex) {
				LOG.error("Exception " + ex.getMessage(), ex);
			}
		}

	}

	/**
	 * Returns the value as a string. A String value is returned as is and null becomes "". Any
	 * other object is read by reflection through a field named "value", searched up the class
	 * hierarchy with access forced; a null field or any reflection failure also gives "".
	 */
	private String extractValueFromEntryEvent(@Nonnull CacheEntryEvent<String, String> cacheEntryEvent) {
		if (cacheEntryEvent.getValue() instanceof String) {
			return cacheEntryEvent.getValue();
		} else {
			if (cacheEntryEvent.getValue() == null) {
				return "";
			}
			Field field = null;
			try {
				field = FieldUtils.getField(cacheEntryEvent.getValue().getClass(), "value", true);
				field.setAccessible(true);
				String str = field.get(cacheEntryEvent.getValue()) == null ? ""
						: field.get(cacheEntryEvent.getValue()).toString();
				return str;
			} catch (Exception ex) {
				LOG.error("Exception " + ex.getMessage(), ex);
				return "";
			}
		}
	}
}
