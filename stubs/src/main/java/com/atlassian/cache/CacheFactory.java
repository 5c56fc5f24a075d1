// Stand-in for the host's API (atlassian-cache): only the members the plug-ins call.
package com.atlassian.cache;

public interface CacheFactory {
    /** The cache of that name, made with the loader and settings on first request. */
    <K, V> Cache<K, V> getCache(String name, CacheLoader<K, V> loader, CacheSettings settings);

    <K, V> Cache<K, V> getCache(String name);
}
