/* Stand-in for the host's API: only the members the plug-ins call. */
package com.atlassian.application.api;

import java.util.Objects;

public final class ApplicationKey {
    private final String key;

    private ApplicationKey(String key) {
        this.key = key;
    }

    public static ApplicationKey valueOf(String key) {
        // Only null is rejected here; the host's class also refuses a key of invalid form.
        return new ApplicationKey(Objects.requireNonNull(key));
    }

    public String value() {
        return key;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ApplicationKey && key.equals(((ApplicationKey) o).key);
    }

    @Override
    public int hashCode() {
        return key.hashCode();
    }

    @Override
    public String toString() {
        return key;
    }
}
