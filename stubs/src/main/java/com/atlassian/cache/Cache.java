// Stand-in for the host's API (atlassian-cache): only the members the plug-ins call.
package com.atlassian.cache;

import java.util.Collection;

/** A named cache of one node (cluster replication is local on the one-node stand-in host). */
public interface Cache<K, V> {
    String getName();

    /** The value, loaded through the cache's loader when missing (if it has one), or null. */
    V get(K key);

    Collection<K> getKeys();

    void put(K key, V value);

    void remove(K key);

    void removeAll();

    void addListener(CacheEntryListener<K, V> listener, boolean includeValues);

    void removeListener(CacheEntryListener<K, V> listener);
}
