// Stand-in for the host's API: only the members the plug-ins call.
package com.atlassian.sal.api.transaction;

/** Runs a callback inside a database transaction. */
public interface TransactionTemplate {
    <T> T execute(TransactionCallback<T> action);
}
