// Stand-in for the host's API (pocketknife querydsl): only the members the plug-ins call.
package com.atlassian.pocketknife.internal.querydsl.cache;

import java.util.ArrayList;
import java.util.List;

/** Clears the schema-name caches of the providers registered with it. */
public class PKQCacheClearer {
    private final List<Runnable> clearers = new ArrayList<>();

    public synchronized void register(Runnable clearer) {
        clearers.add(clearer);
    }

    public synchronized void clearAllCaches() {
        clearers.forEach(Runnable::run);
    }
}
