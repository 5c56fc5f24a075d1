// Stand-in for the host's API (atlassian-scheduler): only the members the plug-ins call.
package com.atlassian.scheduler.config;

import java.io.Serializable;
import java.util.Objects;

/** Identifies the runner that carries out a kind of job. */
public final class JobRunnerKey implements Serializable, Comparable<JobRunnerKey> {
    private final String id;

    private JobRunnerKey(String id) {
        this.id = Objects.requireNonNull(id, "id");
    }

    public static JobRunnerKey of(String id) {
        return new JobRunnerKey(id);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof JobRunnerKey && id.equals(((JobRunnerKey) o).id);
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }

    @Override
    public int compareTo(JobRunnerKey o) {
        return id.compareTo(o.id);
    }

    @Override
    public String toString() {
        return id;
    }
}
