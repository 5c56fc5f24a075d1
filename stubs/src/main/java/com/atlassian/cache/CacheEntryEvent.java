// Stand-in for the host's API (atlassian-cache): only the members the plug-ins call.
package com.atlassian.cache;

/** A change of one cache entry; values are null when the listener was added without values. */
public interface CacheEntryEvent<K, V> {
    K getKey();

    V getValue();

    V getOldValue();
}
