// Stand-in for the host's API (pocketknife querydsl): only the members the plug-ins call.
package com.atlassian.pocketknife.api.querydsl;

import java.util.function.Function;

/** Runs a function on a host connection inside a transaction. */
public interface DatabaseAccessor {
    <T> T run(Function<DatabaseConnection, T> function);
}
