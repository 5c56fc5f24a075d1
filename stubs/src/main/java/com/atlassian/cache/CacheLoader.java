// Stand-in for the host's API (atlassian-cache): only the members the plug-ins call.
package com.atlassian.cache;

/** Supplies the value of a missing key. */
public interface CacheLoader<K, V> {
    V load(K key);
}
