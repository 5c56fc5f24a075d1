// Stand-in for the host's API (atlassian-cache): only the members the plug-ins call.
package com.atlassian.cache;

public interface CacheManager extends CacheFactory {
    /** Empties every cache. */
    void flushCaches();
}
