// Stand-in for the host's API (atlassian-cache): only the members the plug-ins call.
package com.atlassian.cache;

import java.util.concurrent.TimeUnit;

public class CacheSettingsBuilder {
    private Long expireAfterAccess;
    private Long expireAfterWrite;
    private Integer maxEntries;

    public CacheSettingsBuilder expireAfterAccess(long amount, TimeUnit unit) {
        expireAfterAccess = CacheSettings.millis(amount, unit);
        return this;
    }

    public CacheSettingsBuilder expireAfterWrite(long amount, TimeUnit unit) {
        expireAfterWrite = CacheSettings.millis(amount, unit);
        return this;
    }

    public CacheSettingsBuilder maxEntries(int maxEntries) {
        this.maxEntries = maxEntries;
        return this;
    }

    /**
     * remote() through replicateViaInvalidation() here return the builder unchanged and record
     * nothing, while atlassian-cache's builder keeps each choice in the built CacheSettings.
     */
    public CacheSettingsBuilder remote() {
        return this;
    }

    public CacheSettingsBuilder local() {
        return this;
    }

    public CacheSettingsBuilder flushable() {
        return this;
    }

    public CacheSettingsBuilder unflushable() {
        return this;
    }

    public CacheSettingsBuilder replicateAsynchronously() {
        return this;
    }

    public CacheSettingsBuilder replicateSynchronously() {
        return this;
    }

    public CacheSettingsBuilder replicateViaCopy() {
        return this;
    }

    public CacheSettingsBuilder replicateViaInvalidation() {
        return this;
    }

    public CacheSettings build() {
        return new CacheSettings(expireAfterAccess, expireAfterWrite, maxEntries);
    }
}
