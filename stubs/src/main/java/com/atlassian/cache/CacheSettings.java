// Stand-in for the host's API (atlassian-cache): only the members the plug-ins call.
package com.atlassian.cache;

import java.util.concurrent.TimeUnit;

/** Settings of a cache; only expiry and size limits change the stand-in's behaviour. */
public final class CacheSettings {
    final Long expireAfterAccessMillis;
    final Long expireAfterWriteMillis;
    final Integer maxEntries;

    CacheSettings(Long expireAfterAccessMillis, Long expireAfterWriteMillis, Integer maxEntries) {
        this.expireAfterAccessMillis = expireAfterAccessMillis;
        this.expireAfterWriteMillis = expireAfterWriteMillis;
        this.maxEntries = maxEntries;
    }

    public Long getExpireAfterAccess() {
        return expireAfterAccessMillis;
    }

    public Long getExpireAfterWrite() {
        return expireAfterWriteMillis;
    }

    public Integer getMaxEntries() {
        return maxEntries;
    }

    static long millis(long amount, TimeUnit unit) {
        return unit.toMillis(amount);
    }
}
