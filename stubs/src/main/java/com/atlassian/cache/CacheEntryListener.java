// Stand-in for the host's API (atlassian-cache): only the members the plug-ins call.
package com.atlassian.cache;

/** Told of entries added, updated, removed and evicted. */
public interface CacheEntryListener<K, V> {
    void onAdd(CacheEntryEvent<K, V> event);

    void onEvict(CacheEntryEvent<K, V> event);

    void onRemove(CacheEntryEvent<K, V> event);

    void onUpdate(CacheEntryEvent<K, V> event);
}
