// Stand-in for the host's API: only the members the plug-ins call.
package com.atlassian.sal.api.transaction;

/** Work run inside a transaction. */
public interface TransactionCallback<T> {
    T doInTransaction();
}
