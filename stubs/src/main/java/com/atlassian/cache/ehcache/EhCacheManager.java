// Stand-in for the host's API (atlassian-cache): only the members the plug-ins call.
package com.atlassian.cache.ehcache;

import com.atlassian.cache.Cache;
import com.atlassian.cache.CacheEntryEvent;
import com.atlassian.cache.CacheEntryListener;
import com.atlassian.cache.CacheLoader;
import com.atlassian.cache.CacheManager;
import com.atlassian.cache.CacheSettings;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * In-memory cache manager (also the stand-in host's CacheManager). Entries expire after the
 * configured access/write time; listeners hear of add (put of a new key), update (put over a
 * value), remove and evict (expiry, size limit).
 */
public class EhCacheManager implements CacheManager {
    private final Map<String, MemoryCache<?, ?>> caches = new ConcurrentHashMap<>();

    @Override
    @SuppressWarnings("unchecked")
    public <K, V> Cache<K, V> getCache(String name, CacheLoader<K, V> loader, CacheSettings settings) {
        return (Cache<K, V>) caches.computeIfAbsent(name, n -> new MemoryCache<>(n, loader, settings));
    }

    @Override
    public <K, V> Cache<K, V> getCache(String name) {
        return getCache(name, null, null);
    }

    @Override
    public void flushCaches() {
        // Every cache is emptied here, with one remove event per entry, since no cache records
        // whether it is flushable; atlassian-cache's managers leave caches built as unflushable
        // untouched.
        caches.values().forEach(MemoryCache::removeAll);
    }

    private static final class MemoryCache<K, V> implements Cache<K, V> {
        private final String name;
        private final CacheLoader<K, V> loader;
        private final Long expireAfterAccess;
        private final Long expireAfterWrite;
        private final Integer maxEntries;
        private final Map<K, Entry<V>> entries = new ConcurrentHashMap<>();
        private final List<CacheEntryListener<K, V>> listeners = new CopyOnWriteArrayList<>();
        private final Map<CacheEntryListener<K, V>, Boolean> withValues = new ConcurrentHashMap<>();

        MemoryCache(String name, CacheLoader<K, V> loader, CacheSettings settings) {
            this.name = name;
            this.loader = loader;
            this.expireAfterAccess = settings == null ? null : settings.getExpireAfterAccess();
            this.expireAfterWrite = settings == null ? null : settings.getExpireAfterWrite();
            this.maxEntries = settings == null ? null : settings.getMaxEntries();
        }

        @Override
        public String getName() {
            return name;
        }

        private boolean expired(Entry<V> e, long now) {
            return (expireAfterAccess != null && now - e.accessed > expireAfterAccess)
                    || (expireAfterWrite != null && now - e.written > expireAfterWrite);
        }

        @Override
        public V get(K key) {
            long now = System.currentTimeMillis();
            Entry<V> e = entries.get(key);
            if (e != null && expired(e, now)) {
                if (entries.remove(key, e)) {
                    fire(Kind.EVICT, key, null, e.value);
                }
                e = null;
            }
            if (e == null) {
                if (loader == null) {
                    return null;
                }
                V loaded = loader.load(key);
                if (loaded != null) {
                    put(key, loaded);
                }
                return loaded;
            }
            e.accessed = now;
            return e.value;
        }

        @Override
        public Collection<K> getKeys() {
            long now = System.currentTimeMillis();
            List<K> keys = new ArrayList<>();
            entries.forEach((k, e) -> {
                if (!expired(e, now)) {
                    keys.add(k);
                }
            });
            return keys;
        }

        @Override
        public void put(K key, V value) {
            Entry<V> old = entries.put(key, new Entry<>(value));
            if (old == null) {
                fire(Kind.ADD, key, value, null);
            } else {
                fire(Kind.UPDATE, key, value, old.value);
            }
            if (maxEntries != null && entries.size() > maxEntries) {
                entries.entrySet().stream().min((a, b) -> Long.compare(a.getValue().accessed, b.getValue().accessed))
                        .ifPresent(oldest -> {
                            if (entries.remove(oldest.getKey(), oldest.getValue())) {
                                fire(Kind.EVICT, oldest.getKey(), null, oldest.getValue().value);
                            }
                        });
            }
        }

        @Override
        public void remove(K key) {
            Entry<V> old = entries.remove(key);
            if (old != null) {
                fire(Kind.REMOVE, key, null, old.value);
            }
        }

        @Override
        public void removeAll() {
            for (K key : new ArrayList<>(entries.keySet())) {
                remove(key);
            }
        }

        @Override
        public void addListener(CacheEntryListener<K, V> listener, boolean includeValues) {
            listeners.add(listener);
            withValues.put(listener, includeValues);
        }

        @Override
        public void removeListener(CacheEntryListener<K, V> listener) {
            listeners.remove(listener);
            withValues.remove(listener);
        }

        private void fire(Kind kind, K key, V value, V oldValue) {
            for (CacheEntryListener<K, V> l : listeners) {
                boolean values = Boolean.TRUE.equals(withValues.get(l));
                CacheEntryEvent<K, V> event = new Event<>(key, values ? value : null, values ? oldValue : null);
                switch (kind) {
                    case ADD -> l.onAdd(event);
                    case UPDATE -> l.onUpdate(event);
                    case REMOVE -> l.onRemove(event);
                    case EVICT -> l.onEvict(event);
                }
            }
        }
    }

    private enum Kind { ADD, UPDATE, REMOVE, EVICT }

    private static final class Entry<V> {
        final V value;
        final long written = System.currentTimeMillis();
        volatile long accessed = written;

        Entry(V value) {
            this.value = value;
        }
    }

    private record Event<K, V>(K key, V value, V oldValue) implements CacheEntryEvent<K, V> {
        @Override
        public K getKey() {
            return key;
        }

        @Override
        public V getValue() {
            return value;
        }

        @Override
        public V getOldValue() {
            return oldValue;
        }
    }
}
