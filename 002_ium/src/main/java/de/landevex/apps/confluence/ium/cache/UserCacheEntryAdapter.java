/*
 * Receives entry events for a cache keyed by String and only writes debug log lines that show the
 * key with its old and new values. No state is kept or changed. onAdd logs only when the new value
 * is a Long. A private helper turns an event value into a long: a Long as it is, null as 0, and
 * any other object by reading its "value" field through reflection.
 */
package de.landevex.apps.confluence.ium.cache;

import com.atlassian.cache.CacheEntryEvent;
import com.atlassian.cache.CacheEntryListener;

import jakarta.annotation.Nonnull;
import jakarta.inject.Inject;

import java.lang.reflect.Field;

import org.apache.commons.lang3.reflect.FieldUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component("UserCacheEntryAdapter")
public class UserCacheEntryAdapter<V> implements CacheEntryListener<String, V> {

	private static final Logger LOG = LoggerFactory.getLogger(UserCacheEntryAdapter.class);

	@Inject
	public UserCacheEntryAdapter() {
	}

	@Override
	public void onAdd(@Nonnull CacheEntryEvent<String, V> cacheEntryEvent) {
		// An add whose value is not a Long, including a null value, is dropped before logging.
		if (!(cacheEntryEvent.getValue() instanceof Long) || !(cacheEntryEvent.getKey() instanceof String)) {
			return;
		}
		if (LOG.isDebugEnabled()) {
			LOG.debug("UserCacheEntry onAdd " + cacheEntryEvent.getKey() + " old=" + cacheEntryEvent.getOldValue() + " new=" + cacheEntryEvent.getValue());
		}
	}

	@Override
	public void onEvict(@Nonnull CacheEntryEvent<String, V> cacheEntryEvent) {
		if (LOG.isDebugEnabled()) {
			LOG.debug("UserCacheEntry onEvict " + cacheEntryEvent.getKey() + " old=" + cacheEntryEvent.getOldValue() + " new=" + cacheEntryEvent.getValue());
		}
	}

	@Override
	public void onRemove(@Nonnull CacheEntryEvent<String, V> cacheEntryEvent) {
		if (LOG.isDebugEnabled()) {
			LOG.debug("UserCacheEntry onRemove " + cacheEntryEvent.getKey() + " old=" + cacheEntryEvent.getOldValue() + " new=" + cacheEntryEvent.getValue());
		}
	}

	@Override
	public void onUpdate(@Nonnull CacheEntryEvent<String, V> cacheEntryEvent) {
		if (LOG.isDebugEnabled()) {
			LOG.debug("UserCacheEntry onUpdate " + cacheEntryEvent.getKey() + " old=" + cacheEntryEvent.getOldValue() + " new=" + cacheEntryEvent.getValue());
			LOG.debug("UserCacheEntry onUpdate " + cacheEntryEvent.getKey() + " new=" + cacheEntryEvent.getValue().getClass().getName());
		}
	}

	/**
	 * Example: a wrapper whose "value" field holds Long 5 gives 5, and one holding null gives 0.
	 * If no field named "value" exists, getField returns null and setAccessible throws. The catch
	 * logs that error and the method returns 0.
	 */
	private Long extractValueFromEntryEvent(CacheEntryEvent<String, V> cacheEntryEvent) {
		if (cacheEntryEvent.getValue() instanceof Long) {
			return (Long) cacheEntryEvent.getValue();
		} else if (cacheEntryEvent.getValue() == null) {
			return 0L;
		} else {
			// Wrapped value: read its "value" field via reflection
			Field field = null;
			try {
				field = FieldUtils.getField(cacheEntryEvent.getValue().getClass(), "value", true);
				field.setAccessible(true);
				// The (long) cast only accepts a Long. An Integer here throws ClassCastException,
				// which is caught below and gives 0.
				Long value = field.get(cacheEntryEvent.getValue()) == null ? 0L : (long) field.get(cacheEntryEvent.getValue());
				return value;
			} catch (Exception ex) {
				LOG.error("Exception " + ex.getMessage(), ex);
			}
			return 0L;
		}
	}
}
